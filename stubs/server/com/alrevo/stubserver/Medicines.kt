// Stand-in server (see StubServer.kt): the medicine database and medicine photos.
package com.alrevo.stubserver

import com.google.gson.JsonObject

/** The server's medicine database: barcode, name, maker and the insert's main parts. */
internal val MEDICINES = listOf(
    Medicine(
        "6901234567892", "阿司匹林肠溶片", "示例制药有限公司",
        mapOf(
            "approvalNumber" to "国药准字H00000001", "genericName" to "阿司匹林肠溶片", "manufacturer" to "示例制药有限公司",
            "indication" to "用于降低心肌梗死、脑卒中的风险。", "applicationAndDosage" to "口服，一次100mg，一日1次。",
            "precaution" to "饭前服用，整片吞服。", "storage" to "密封，在干燥处保存。", "validity" to "36个月"
        )
    ),
    Medicine(
        "6909876543212", "二甲双胍片", "示例药业股份有限公司",
        mapOf(
            "approvalNumber" to "国药准字H00000002", "genericName" to "盐酸二甲双胍片", "manufacturer" to "示例药业股份有限公司",
            "indication" to "用于2型糖尿病。", "applicationAndDosage" to "口服，一次0.5g，一日2至3次，随餐服用。",
            "storage" to "遮光，密封保存。", "validity" to "24个月"
        )
    )
)

internal class Medicine(val barcode: String, val name: String, val supplier: String, val instruction: Map<String, String>)

internal fun StubServer.medicineRoutes() {
    route("GET", "/common/medicine/instruction") { call ->
        val medicine = MEDICINES.find { it.barcode == call.param("barcode") } ?: throw Fail("未找到该药品的说明书")
        ok("name" to medicine.name, "supplier" to medicine.supplier, "instruction" to medicine.instruction + ("isExternalUse" to false))
    }
    // A photo is recognised when it is the photo of a medicine in one of the users' reminders.
    route("POST", "/medreminder/user/upload-medicine-photo") { call ->
        store.user(call)
        val url = store.saveFile(call.files.getValue("photo"), port)
        val hash = store.files.getValue(url).contentHashCode()
        val known = store.users.flatMap { it.reminders }.flatMap { it.therapy }.map { it as JsonObject }
            .filter { it.get("photo")?.takeIf { p -> !p.isJsonNull }?.asString?.let { p -> store.files[p]?.contentHashCode() } == hash }
            .map { it.get("medicine").asString }.distinct()
        ok("url" to url, "suggestions" to known)
    }
}
