// Stand-in server (see StubServer.kt): the doctors a patient reports to.
package com.alrevo.stubserver

/** The doctors a patient can report to: by the number on the doctor's card, or by the link in the doctor's QR code. */
internal val DOCTORS = listOf(
    Doctor("1001", "王建国", "示例市第一人民医院", "1", "A", "https://clinic.example/report?doctor=1001"),
    Doctor("1002", "李静", "示例市中心医院", "2", "B", "https://clinic.example/report?doctor=1002")
)

class Doctor(
    val doctorId: String, val name: String, val hospital: String,
    val projectId: String, val projectGroup: String, val reportLink: String
) {
    fun brief() = mapOf(
        "clinicProjectId" to projectId, "clinicProjectGroup" to projectGroup,
        "doctorId" to doctorId, "doctorName" to name, "hospitalName" to hospital
    )
}

internal fun StubServer.clinicRoutes() {
    route("GET", "/medreminder/clinic/clinic-brief") { call ->
        val doctor = store.user(call).doctor
        ok("isInClinicalResearch" to (doctor != null), "clinicProject" to doctor?.brief())
    }
    route("POST", "/medreminder/clinic/bind-doctor") { call ->
        val user = store.user(call)
        user.doctor = DOCTORS.find { it.doctorId == call.param("doctorid") || it.reportLink == call.param("downurl") }
            ?: throw Fail("未找到该医生")
        ok()
    }
    route("GET", "/medreminder/clinic/greeting") { call ->
        val user = store.users.find { it.userid == call.param("patientid") } ?: throw Fail("用户不存在")
        val doctor = user.doctor ?: throw Fail("未参加临床项目")
        ok(
            "text" to "${user.nickname}您好，我是${doctor.hospital}的${doctor.name}医生，请按时服药，每天记录血压。",
            "emphasis" to listOf("按时服药", "记录血压")
        )
    }
}
