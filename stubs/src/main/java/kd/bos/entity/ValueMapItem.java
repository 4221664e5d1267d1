// Stand-in for the Kingdee Cosmic class kd.bos.entity.ValueMapItem (a combo item).
package kd.bos.entity;

public class ValueMapItem {
}
