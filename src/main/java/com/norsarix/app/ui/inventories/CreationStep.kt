/*
 * Lists the five inventory creation steps in declaration order and gives each a heading through an
 * exhaustive when, so a new step must get a title.
 */
package com.norsarix.app.ui.inventories

enum class CreationStep { Choose, Preview, Categories, Containers, Review }

/** The heading of each creation step. */
val CreationStep.title: String
    get() = when (this) {
        CreationStep.Choose -> "Choose a setup"
        CreationStep.Preview -> "Preview setup"
        CreationStep.Categories -> "Choose categories"
        CreationStep.Containers -> "Choose containers"
        CreationStep.Review -> "Inventory details"
    }
