/*
 * Names the five stages an AI Add workflow can be in.
 */
package com.norsarix.app.ai

enum class AiAddPhase { Camera, Analyzing, Results, Error, Done }
