package app.sqm;

import android.content.Context;

import app.util.NamedThread;

import com.sollevel.aca.AcaExchange;

/**
 * The action decides the work. CREATE needs an exchange, while UPLOAD uses the constructor without
 * one and leaves the exchange null.
 */
public class AcaMigrationRecordCreator extends NamedThread {
    private Context context;
    private AcaExchange exchange;
    final SqmRecordHelper.RecordAction type;

    public AcaMigrationRecordCreator(SqmRecordHelper.RecordAction type2, Context context2) {
        super("OM.AcaMigrationRecordCreator");
        type = type2;
        context = context2;
    }

    public AcaMigrationRecordCreator(SqmRecordHelper.RecordAction type2, AcaExchange exchange2, Context context2) {
        super("OM.AcaMigrationRecordCreator");
        type = type2;
        exchange = exchange2;
        context = context2;
    }

    public void run() {
        // Any other action value makes this thread exit without doing anything.
        if (type == SqmRecordHelper.RecordAction.CREATE) {
            SqmAcaDiagnosticHelper.getInstance(context).createACADiagnosticRecord(exchange);
        } else if (type == SqmRecordHelper.RecordAction.UPLOAD) {
            SqmAcaDiagnosticHelper.getInstance(context).sendAcaDigRecords();
        }
    }
}
