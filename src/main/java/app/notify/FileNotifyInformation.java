/*
 * Holds one change notification entry: a file name, the action reported for it and an offset.
 * toString leaves the offset out.
 */
package app.notify;

import com.hierynomus.msfscc.FileNotifyAction;

public final class FileNotifyInformation {
    public String fileName;
    public FileNotifyAction action;
    public int offset;


    @Override
    public final String toString() {
        return "FileNotifyInformation{action=" + this.action + ", fileName='" + this.fileName + '\'' + '}';
    }

}
