// Stand-in for the Kingdee Cosmic class kd.bos.form.plugin.AbstractFormPlugin: the base of list, bill and base
// plug-ins; the host sets its view and model and calls its hooks.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;

public class AbstractFormPlugin {

    private IFormView view;
    private IDataModel model;
    private final PageCache pageCache = new PageCache();
    private final List<String> clickKeys = new ArrayList<>();

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return model;
    }

    public Control getControl(String key) {
        return view.getControl(key);
    }

    public PageCache getPageCache() {
        return pageCache;
    }

    /**
     * In this stub the keys only go into a list that nothing in this class reads, while the
     * platform's method registers this plug-in as the click listener of each named control.
     */
    public void addClickListeners(String... keys) {
        clickKeys.addAll(Arrays.asList(keys));
    }

    public void registerListener(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void click(EventObject e) {
    }

    public void closedCallBack(ClosedCallBackEvent e) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    public void itemClick(ItemClickEvent e) {
    }

    public void confirmCallBack(MessageBoxClosedEvent e) {
    }
}
