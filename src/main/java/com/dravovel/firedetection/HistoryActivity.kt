/*
 * Shows a string passed in the launching intent's extras and offers exports of the shared
 * MainActivity.csvData table. The export button and the toolbar share item rewrite data.csv and
 * open a share chooser. The open button rewrites the same file and opens a view chooser. Each
 * export rebuilds data.csv from the current contents of csvData.
 */
package com.dravovel.firedetection

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class HistoryActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)

        val bundle = intent.extras
        // "无" is used when the key is missing. With no extras at all the value is null, and the
        // TextView shows empty text.
        val strValue = bundle?.getString("strValue","无")

        val textView: TextView = findViewById(R.id.textView)
        textView.text = strValue

        setSupportActionBar(findViewById(R.id.toolbar))
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.run {
            // Replaces the default up arrow. Tapping it reaches onSupportNavigateUp.
            this.setHomeAsUpIndicator(R.drawable.back)
            this.title = "历史"
        }

        val button: Button = findViewById(R.id.exportButton)
        button.setOnClickListener {
                Toast.makeText(this@HistoryActivity, "请选择一个应用分享", Toast.LENGTH_SHORT).show()
                // Omitted mode defaults to 0, so the file is shared.
                CsvGenerator(this).generateCsv(
                    "data.csv",
                    MainActivity.csvData
                )
        }

        val button2: Button = findViewById(R.id.openButton)
        button2.setOnClickListener {
            Toast.makeText(this@HistoryActivity, "请选择一个应用打开", Toast.LENGTH_SHORT).show()
            // Mode 1 opens the file in a viewer instead of sharing it.
            CsvGenerator(this).generateCsv(
                "data.csv",
                MainActivity.csvData,
                1
            )
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Finishing returns to whichever activity launched this one, rather than to a declared
        // parent.
        finish()
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.toolbar_menu, menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_share -> {
                Toast.makeText(this@HistoryActivity, "请选择一个应用分享", Toast.LENGTH_SHORT).show()
                CsvGenerator(this).generateCsv(
                    "data.csv",
                    MainActivity.csvData
                )
                // Returning true marks the share item as handled.
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
