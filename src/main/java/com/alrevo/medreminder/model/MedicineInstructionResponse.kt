/*
 * Adds a medicine's name, supplier and a nullable instruction to BaseResponse's code and message.
 */
package com.alrevo.medreminder.model

class MedicineInstructionResponse(
    code: Int,
    message: String?,
    val name: String,
    val supplier: String,
    val instruction: MedicineInstruction?
) : BaseResponse(code, message)
