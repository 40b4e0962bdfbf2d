package com.norsarix.app.portrait

/** What a drag on the crop frame changes: one corner, or the whole box. */
enum class CropHandle { Nw, Ne, Sw, Se, Move }
