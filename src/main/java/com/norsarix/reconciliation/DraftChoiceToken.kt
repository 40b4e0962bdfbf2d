package com.norsarix.reconciliation

/** Selects one draft choice by its index. */
data class DraftChoiceToken(val index: Int)
