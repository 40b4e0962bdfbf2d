package com.norsarix.reconciliation

import com.google.gson.JsonElement

fun admittedValue(value: JsonElement): DetailValue = ItemInputCodec.detailValue(value)

fun admittedDetails(details: JsonElement): List<ItemDetail> = ItemInputCodec.details(details)

/**
 * Filing and item are decoded to wire form first, then converted to domain types.
 */
fun admittedFiling(value: JsonElement): FieldRead<Filing> = ItemInputCodec.filing(value).toDomain()

fun admittedItem(item: JsonElement): Item = ItemInputCodec.complete(item).toDomain()

fun admittedPhotos(photos: JsonElement): List<Photo> = ItemInputCodec.photos(photos)
