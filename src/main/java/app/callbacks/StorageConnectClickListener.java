/*
 * Handles the connect tap of a storage dialog by turning its form fields into a StorageConfig.
 * onClick reads the host, port and root according to the protocol. It rejects bad input by showing
 * storage_invalid in the status view. Otherwise it disables the positive button, shows
 * storage_connecting and passes ConfigSaveTask and two follow-up actions to the activity's
 * runInBackground.
 */
package app.callbacks;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.selvivia.src.R;
import com.selvivia.src.RemoteStorageDockerActivity;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;
import app.storage.remote.ServerLocation;
import app.storage.remote.StorageConfig;
import kotlin.text.StringsKt;

public final class StorageConnectClickListener implements View.OnClickListener {

    public final String protocol;

    public final EditText hostInput;

    public final EditText portInput;

    public final EditText userInput;

    public final EditText passwordInput;

    public final StorageConfig existingStorage;

    public final CheckBox httpsCheck;

    public final CheckBox implicitCheck;

    public final TextView statusView;

    public final String storageId;

    public final AlertDialog dialog;

    public final RemoteStorageDockerActivity activity;

    /**
     * Extra form fields keyed by string resource id. The domain, PIN and name are read from here
     * through readFieldText.
     */
    public final Map inputs;

    @Override
    public final void onClick(View view) {
        int n = RemoteStorageDockerActivity.DEFAULT_INDEX;
        String protocol = this.protocol;
        Intrinsics.checkNotNullParameter(protocol, "$protocol");
        EditText hostInput = this.hostInput;
        Intrinsics.checkNotNullParameter(hostInput, "$hostInput");
        EditText portInput = this.portInput;
        Intrinsics.checkNotNullParameter(portInput, "$port");
        EditText userInput = this.userInput;
        Intrinsics.checkNotNullParameter(userInput, "$user");
        EditText passwordInput = this.passwordInput;
        Intrinsics.checkNotNullParameter(passwordInput, "$password");
        CompoundButton compoundButton = this.httpsCheck;
        Intrinsics.checkNotNullParameter(compoundButton, "$https");
        CompoundButton compoundButton2 = this.implicitCheck;
        Intrinsics.checkNotNullParameter(compoundButton2, "$implicit");
        TextView textView = this.statusView;
        Intrinsics.checkNotNullParameter(textView, "$status");
        RemoteStorageDockerActivity remoteStorageDockerActivity = this.activity;
        Intrinsics.checkNotNullParameter(remoteStorageDockerActivity, "this$0");
        Map map = this.inputs;
        Intrinsics.checkNotNullParameter(map, "$inputs");

        final StorageConfig storageConfig;
        try {
            ServerLocation serverLocation;
            String host;
            // Only webdav parses the host text together with the port; every other protocol leaves
            // serverLocation null.
            if (Intrinsics.areEqual(protocol, "webdav")) {
                final String string = hostInput.getText().toString();
                // An empty or non-numeric port field makes parseInt throw, and the catch below
                // turns that into storage_invalid. The same holds for the port read on the other
                // path.
                serverLocation = ServerLocation.Parser.parse(Integer.parseInt(portInput.getText().toString()), string);
            } else {
                serverLocation = null;
            }
            // A host from the parsed location wins; otherwise the host field is used with
            // surrounding whitespace trimmed. User and password are taken untrimmed.
            if (serverLocation == null || (host = serverLocation.host) == null) {
                host = StringsKt.trim(hostInput.getText().toString()).toString();
            }
            final int port = serverLocation != null ? serverLocation.port : Integer.parseInt(portInput.getText().toString());
            final String user = userInput.getText().toString();
            final String password = passwordInput.getText().toString();
            // Path from the parsed URL, else "/" for SMB, else the existing storage's root or "/"
            String root = serverLocation != null ? serverLocation.path : null;
            // serverLocation is set only for webdav, so an smb storage always gets the root "/".
            // Any other protocol keeps existingStorage's root when one is given.
            if (root == null) {
                if (Intrinsics.areEqual(protocol, "smb")) {
                    root = "/";
                } else if (existingStorage == null || (root = existingStorage.root) == null) {
                    root = "/";
                }
            }
            storageConfig = new StorageConfig(
                    protocol,
                    host,
                    port,
                    user,
                    password,
                    root,
                    "",
                    RemoteStorageDockerActivity.readFieldText(map, R.string.storage_domain),
                    compoundButton.isChecked(),
                    compoundButton2.isChecked(),
                    RemoteStorageDockerActivity.readFieldText(map, R.string.storage_pin));
        } catch (Exception exception) {
            textView.setText(R.string.storage_invalid);
            return;
        }
        // Names of up to 128 characters pass; a 129-character name shows storage_invalid and
        // nothing is started.
        String trimName = RemoteStorageDockerActivity.readFieldText(map, R.string.storage_name);
        if (trimName.length() <= 128) {
            String storageId = this.storageId;
            // A null storageId gets a fresh random UUID; a given id is passed on unchanged.
            if (storageId == null) {
                storageId = UUID.randomUUID().toString();
            }
            final AlertDialog alertDialog = this.dialog;
            // Button -1 is the positive button. Disabling it stops repeated taps from starting a
            // second save while the first runs, and this method never re-enables it.
            alertDialog.getButton(-1).setEnabled(false);
            textView.setText(R.string.storage_connecting);
            // The task and both follow-up actions hold the dialog; only DialogErrorAction also
            // gets the status view.
            remoteStorageDockerActivity.runInBackground(
                    new ConfigSaveTask(storageConfig, trimName, remoteStorageDockerActivity, alertDialog, storageId, protocol),
                    new StorageDialogAction(alertDialog, remoteStorageDockerActivity),
                    new DialogErrorAction(alertDialog, textView)
            );
            return;
        }
        textView.setText(R.string.storage_invalid);
    }

    /**
     * Only stores its arguments. A null protocol, input field, check box, status view, activity or
     * inputs map makes onClick throw at its start, before any field is read.
     */
    public StorageConnectClickListener(String s, EditText editText, EditText editText2, EditText editText3, EditText editText4, StorageConfig storageConfig, CheckBox checkBox, CheckBox checkBox2, TextView textView, String s2, AlertDialog alertDialog, RemoteStorageDockerActivity remoteStorageDockerActivity, LinkedHashMap linkedHashMap) {
        this.protocol = s;
        this.hostInput = editText;
        this.portInput = editText2;
        this.userInput = editText3;
        this.passwordInput = editText4;
        this.existingStorage = storageConfig;
        this.httpsCheck = checkBox;
        this.implicitCheck = checkBox2;
        this.statusView = textView;
        this.storageId = s2;
        this.dialog = alertDialog;
        this.activity = remoteStorageDockerActivity;
        this.inputs = linkedHashMap;
    }
}
