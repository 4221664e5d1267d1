// Stand-in for the Kingdee Cosmic class kd.bos.form.field.events.BeforeF7SelectEvent.
package kd.bos.form.field.events;

public class BeforeF7SelectEvent {
}
