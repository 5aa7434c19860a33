/*
 * Reads two decimal numbers from the fields and, when one of the four operation buttons is tapped,
 * runs that button's lambda on them and shows the result. If either field does not parse, a prompt
 * shows instead.
 */
package com.dalderen.calculator

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.dalderen.R

/** Works the first number with the second by the tapped button's operation. */
class Calculator : AppCompatActivity() {

    /**
     * Keys are button ids, and onCreate wires one click listener per entry. A new operation
     * therefore needs only a new entry here and a button with that id in the layout.
     */
    private val operations = mapOf<Int, (Double, Double) -> Double>(
        R.id.plus to { a, b -> a + b },
        R.id.minus to { a, b -> a - b },
        R.id.times to { a, b -> a * b },
        R.id.divide to { a, b -> a / b })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calculator)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val first = findViewById<EditText>(R.id.first)
        val second = findViewById<EditText>(R.id.second)
        val result = findViewById<TextView>(R.id.result)

        for ((id, operation) in operations) {
            findViewById<Button>(id).setOnClickListener {
                val a = first.text.toString().toDoubleOrNull()
                val b = second.text.toString().toDoubleOrNull()
                result.text = if (a == null || b == null) {
                    getString(R.string.enter_numbers)
                } else {
                    // 12 / 4 gives 3.0, which prints as "3". 12 / 0 gives Infinity, whose
                    // remainder by 1.0 is NaN, so it prints as "Infinity".
                    val value = operation(a, b)
                    // A whole result is shown without ".0".
                    if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
                }
            }
        }
    }

    /** Up goes back to the home screen, which opened this one. */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
