/*
 * Runs one diagnostic-record job on its own named thread, using the shared SqmAcaDiagnosticHelper.
 * With CREATE it builds and stores a record from an exchange; with UPLOAD it sends the stored
 * records.
 */
package app.sqm;

import android.content.Context;

import app.util.NamedThread;

import com.sollevel.aca.AcaExchange;

public class AcaMigrationRecordCreator extends NamedThread {
    private Context context;
    private AcaExchange exchange;
    final SqmRecordHelper.RecordAction type;

    public AcaMigrationRecordCreator(SqmRecordHelper.RecordAction type, Context context) {
        super("OM.AcaMigrationRecordCreator");
        this.type = type;
        this.context = context;
    }

    public AcaMigrationRecordCreator(SqmRecordHelper.RecordAction type, AcaExchange exchange, Context context) {
        super("OM.AcaMigrationRecordCreator");
        this.type = type;
        this.exchange = exchange;
        this.context = context;
    }

    /**
     * Any other action does nothing. The two-argument constructor leaves exchange null, and that
     * null is what a CREATE job would pass to createACADiagnosticRecord.
     */
    public void run() {
        if (type == SqmRecordHelper.RecordAction.CREATE) {
            SqmAcaDiagnosticHelper.getInstance(context).createACADiagnosticRecord(exchange);
        } else if (type == SqmRecordHelper.RecordAction.UPLOAD) {
            SqmAcaDiagnosticHelper.getInstance(context).sendAcaDigRecords();
        }
    }
}
