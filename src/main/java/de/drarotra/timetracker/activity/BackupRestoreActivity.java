/*
 * Lets the user email a backup of all data and restore from a backup file on external storage. The
 * email button exports the service's data to a temporary XML file in the external cache directory
 * and offers it through a send chooser; an IOException shows a toast instead. When the service
 * reports ready, the spinner is filled with readable files whose names start with "backup_",
 * preceded by an empty entry. Choosing a non-empty name enables the restore button, which asks for
 * confirmation before importing that file through the service.
 */
package de.drarotra.timetracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import de.drarotra.timetracker.R;
import de.drarotra.timetracker.Utils;
import de.drarotra.timetracker.service.ServiceManager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class BackupRestoreActivity extends AbstractDrawerActivity {
    private ArrayAdapter<String> mAdapter;
    private Button mRestore;
    /**
     * Holds the file name currently chosen in the spinner; null or empty means there is nothing to
     * restore.
     */
    private String mSelectedBackup;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_restore);
        setupActionBar();
        setupNavigation();
        
        Button email_backup = (Button) findViewById(R.id.button_backup_email);
        email_backup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    doEmailBackup();
                } catch (IOException e) {
                    Toast.makeText(getApplicationContext(), R.string.backup_restore_backup_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        Spinner backups = (Spinner) findViewById(R.id.spinner_local_backups);
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
        backups.setAdapter(mAdapter);
        backups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // mRestore is assigned further down in onCreate, so this listener depends on
                // selection callbacks arriving after onCreate has finished.
                mSelectedBackup = (String) parent.getItemAtPosition(pos);
                // The leading empty entry is selected first, which keeps restore disabled until a
                // real backup file is chosen.
                if (StringUtils.isNotEmpty(mSelectedBackup)) {
                    mRestore.setEnabled(true);
                } else {
                    mRestore.setEnabled(false);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mSelectedBackup = null;
                mRestore.setEnabled(false);
            }
        });
        
        mRestore = (Button) findViewById(R.id.button_restore_local);
        mRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                builder.setMessage(getString(R.string.warning_backup_restore_restore_confirm))
                       .setCancelable(false)
                       .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               // Reads the spinner's selection at the moment OK is pressed, not
                               // when the dialog was opened.
                               restoreFromFile(mSelectedBackup);
                           }
                       })
                       .setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               // Nothing to do here.
                           }
                       });
                AlertDialog alert = builder.create();
                alert.show();

            }
        });
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Marks the backup entry in the shared drawer.
        selectItem(NAV_BACKUP);
    }

    @Override
    public void ready() {
        // Called by ServiceManager once the service is available; the backup list is built only
        // then.
        getLocalBackups();
    }
    
    private void getLocalBackups() {
        // Clearing first keeps repeated ready() calls from duplicating entries.
        mAdapter.clear();
        mAdapter.add("");
        File parent = Utils.getExternalDirectory();
        if (parent.exists()) {
            File[] files = parent.listFiles();
            // listFiles returns null when the directory cannot be read, so that case yields only
            // the empty entry.
            if (files != null) {
                for (File file : files) {
                    if (file.canRead() && file.getName().startsWith("backup_")) {
                        mAdapter.add(file.getName());
                    }
                }
            }
        }
    }
    
    private void doEmailBackup() throws IOException {
        File parent = getExternalCacheDir();
        // createTempFile inserts a generated part between prefix and suffix, so repeated backups
        // do not overwrite each other.
        File exportFile = File.createTempFile("timetracker_export", ".xml", parent);
        ServiceManager.getInstance().getService().exportDataToFile(exportFile);
        sendEmail(exportFile);
        // deleteOnExit removes the file only when the VM terminates, so it still exists while the
        // chosen mail app reads the attachment.
        exportFile.deleteOnExit();
    }
    
    private void sendEmail(File exportFile) {
        String path = "file://" + exportFile.getAbsolutePath();
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.export_email_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.export_email_body));
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.export_email_action)));
    }
    
    private void restoreFromFile(String file) {
        // A null or empty name, such as the leading blank entry, does nothing and shows no toast.
        if (StringUtils.isNotEmpty(file)) {
            File parent = Utils.getExternalDirectory();
            File importFile = new File(parent, file);
            ServiceManager.getInstance().getService().importDataFromFile(importFile);
            // The toast message includes the restored file name.
            Toast.makeText(getApplicationContext(), getString(R.string.toast_backup_restore_restore_done, mSelectedBackup), Toast.LENGTH_SHORT).show();
        }
    }
   
}
