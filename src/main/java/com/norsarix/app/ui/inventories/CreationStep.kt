package com.norsarix.app.ui.inventories

/**
 * Declaration order fixes the ordinals, with Choose first and Review last.
 */
enum class CreationStep { Choose, Preview, Categories, Containers, Review }
