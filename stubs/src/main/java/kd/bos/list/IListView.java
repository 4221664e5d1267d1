// Stand-in for the Kingdee Cosmic interface kd.bos.list.IListView.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    void clearSelection();

    void refresh();
}
