package com.example.pullit.viewmodel

import com.example.pullit.data.model.Recipe

/**
 * Set as sourceUrl on recipes imported from a local image.
 */
const val LOCAL_IMAGE_SOURCE_URL = "local:image"

fun Recipe.withLocalImageImportSource(): Recipe = copy(sourceUrl = LOCAL_IMAGE_SOURCE_URL)
