/*
 * Appends ACRA crash reports to a text file in external storage, one "[key]=value" line per report
 * field. The constructor opens one FileWriter, and every later send writes through it. Each send
 * first runs the report through remap, which picks the configured field list or ACRA's defaults
 * and names each key, then writes and flushes the lines. Later reports land after earlier ones in
 * the same file.
 */
package com.mellabex.driverslibrary.data;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.acra.ACRA;
import org.acra.ACRAConstants;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

public class LocalReportSender implements ReportSender {
    /**
     * Optional key names per field: a field with an entry here is written under that name, any
     * other under its enum name.
     */
    private final Map<ReportField, String> mMapping = new HashMap<ReportField, String>();
    private FileWriter crashReport = null;

    /**
     * The file is opened in append mode, so earlier reports are kept. If opening fails, the stack
     * trace is printed and crashReport stays null, and each send fails.
     */
    public LocalReportSender(Context context) {
        File log = new File(Environment.getExternalStorageDirectory(), "opencabs_driver_acra_log.txt");
        try {
            crashReport = new FileWriter(log, true);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void send(CrashReportData report) throws ReportSenderException {
        Map finalReport = this.remap(report);
        // The report has already been remapped at this point, but nothing is written when the file
        // could not be opened.
        if (this.crashReport == null) {
            throw new ReportSenderException("No crash report file");
        }

        try {
            // The buffer wraps the shared FileWriter and is flushed, not closed, so the file stays
            // open for the next report.
            BufferedWriter writer = new BufferedWriter(this.crashReport);
            Iterator iterator = finalReport.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry entry = (Map.Entry)iterator.next();
                // A missing field is concatenated as the text null, for example
                // "[STACK_TRACE]=null".
                writer.append("[" + entry.getKey() + "]=" + entry.getValue() + "\n");
            }

            writer.flush();
        } catch (IOException ex) {
            Log.e("TAG", "IO ERROR", ex);
            // Rethrown as a ReportSenderException so ACRA learns that this send failed.
            throw new ReportSenderException("IO ERROR", ex);
        }

    }


    private boolean isNull(String aString) {
        return aString == null || "ACRA-NULL-STRING".equals(aString);
    }

    private Map<String, String> remap(Map<ReportField, String> report) {
        ReportField[] fields = ACRA.getConfig().customReportContent();
        // An empty custom list means none was configured, so ACRA's default field set decides
        // which fields are written.
        if(fields.length == 0) {
            fields = ACRAConstants.DEFAULT_REPORT_FIELDS;
        }

        HashMap finalReport = new HashMap(report.size());

        for(int index = 0; index < fields.length; ++index) {
            ReportField field = fields[index];
            if(this.mMapping != null && this.mMapping.get(field) != null) {
                finalReport.put(this.mMapping.get(field), report.get(field));
            } else {
                finalReport.put(field.toString(), report.get(field));
            }
        }

        return finalReport;
    }
}
