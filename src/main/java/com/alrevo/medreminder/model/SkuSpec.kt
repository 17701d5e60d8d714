package com.alrevo.medreminder.model

// 商品的不同规格
data class SkuSpec(
    val name: String,
    val isAvailable: Boolean
)
