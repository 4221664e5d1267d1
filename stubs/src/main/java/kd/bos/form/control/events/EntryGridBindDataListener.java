// Stand-in for the Kingdee Cosmic interface kd.bos.form.control.events.EntryGridBindDataListener.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
}
