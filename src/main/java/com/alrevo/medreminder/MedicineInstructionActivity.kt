/*
 * Shows the instruction details for a medicine identified by a barcode. Callers must use start,
 * which stores the barcode and an optional preloaded response in the companion object and then
 * launches the activity. onCreate reads them back. If a response is present, it is shown at once;
 * otherwise Repo.fetchMedicineInstruction is called and its result is cached before being shown.
 * Because this state is static, each start call overwrites it for every instance.
 */
package com.alrevo.medreminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.alrevo.medreminder.model.MedicineInstructionResponse
import com.alrevo.medreminder.model.Repo

class MedicineInstructionActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_medicine_instruction)
        setSupportActionBar(findViewById(R.id.medicine_instruction_toolbar))
        supportActionBar?.setDisplayShowTitleEnabled(false)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // INVISIBLE hides the section but keeps its layout space. The section stays hidden if the
        // response has no instruction.
        findViewById<LinearLayout>(R.id.section_instruction).visibility = View.INVISIBLE
        if (instructionResponse != null)
            showInstruction()
        else {
            // The fetched response is saved in the companion. When the activity is recreated,
            // onCreate finds it and does not fetch again.
            Repo.fetchMedicineInstruction(this, barcode, {
                instructionResponse = it
                showInstruction()
            })
        }
    }

    private fun showInstruction() {
        // A null name or supplier leaves that TextView's layout text unchanged.
        instructionResponse?.name?.let {
            findViewById<TextView>(R.id.txt_medicine_name).text = it
        }
        instructionResponse?.supplier?.let {
            findViewById<TextView>(R.id.txt_manufacturer).text = it
        }
        instructionResponse?.instruction?.let {
            findViewById<LinearLayout>(R.id.section_instruction).visibility = View.VISIBLE
            // takeUnless turns null, empty or whitespace-only text into null, and the elvis
            // operator then shows the placeholder. For example, "  " shows the placeholder and
            // "tablet" shows "tablet". Each field below follows the same rule.
            findViewById<TextView>(R.id.txt_indication).text = it.indication.takeUnless { it.isNullOrBlank() } ?: "无"
            findViewById<TextView>(R.id.txt_application_dosage).text = it.applicationAndDosage.takeUnless { it.isNullOrBlank() } ?: "无"
            findViewById<TextView>(R.id.txt_precaution).text = it.precaution.takeUnless { it.isNullOrBlank() } ?: "无"
            findViewById<TextView>(R.id.txt_adverse_reaction).text = it.adverseReaction.takeUnless { it.isNullOrBlank() } ?: "无"
            findViewById<TextView>(R.id.txt_contraindication).text = it.contraindication.takeUnless { it.isNullOrBlank() } ?: "无"
            findViewById<TextView>(R.id.txt_interaction).text = it.interaction.takeUnless { it.isNullOrBlank() } ?: "无"
            findViewById<TextView>(R.id.txt_ingredient).text = it.ingredient.takeUnless { it.isNullOrBlank() } ?: "无"
            findViewById<TextView>(R.id.txt_storage).text = it.storage.takeUnless { it.isNullOrBlank() } ?: "无"
            findViewById<TextView>(R.id.txt_validity).text = it.validity.takeUnless { it.isNullOrBlank() } ?: "无"
            findViewById<TextView>(R.id.txt_children).text = it.children.takeUnless { it.isNullOrBlank() } ?: "无"
            findViewById<TextView>(R.id.txt_elder).text = it.elder.takeUnless { it.isNullOrBlank() } ?: "无"
            findViewById<TextView>(R.id.txt_pregnancy).text = it.pregancy.takeUnless { it.isNullOrBlank() } ?: "无"
            findViewById<TextView>(R.id.txt_approval_number).text = it.approvalNumber.takeUnless { it.isNullOrBlank() } ?: "无"
            findViewById<TextView>(R.id.txt_pharmaco_action).text = it.pharmacoAction.takeUnless { it.isNullOrBlank() } ?: "无"
            findViewById<TextView>(R.id.txt_overdose).text = it.overdose.takeUnless { it.isNullOrBlank() } ?: "无"
            findViewById<TextView>(R.id.txt_pharmacokinetics).text = it.pharmacokinetics.takeUnless { it.isNullOrBlank() } ?: "无"
            findViewById<TextView>(R.id.txt_prescription).text = it.prescription.takeUnless { it.isNullOrBlank() } ?: "无"
            findViewById<TextView>(R.id.txt_medical_insurance).text = it.medicalInsurance.takeUnless { it.isNullOrBlank() } ?: "无"
        }
    }

    companion object {
        /**
         * lateinit, so onCreate throws UninitializedPropertyAccessException if the activity is
         * launched without going through start.
         */
        private lateinit var barcode: String
        private var instructionResponse: MedicineInstructionResponse? = null
        /**
         * Passing null for instructionResponse also clears any earlier cached response, which
         * forces a fresh fetch for this barcode.
         */
        fun start(context: Context, barcode: String, instructionResponse: MedicineInstructionResponse? = null) {
            this.barcode = barcode
            this.instructionResponse = instructionResponse

            context.startActivity(Intent(context, MedicineInstructionActivity::class.java))
        }
    }
}
