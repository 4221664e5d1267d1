// Stand-in host-side driver (not a Kingdee class): plays the platform and the user. It boots the stand-in platform,
// opens a list or a bill of a form with the plug-ins that the app settings bind to it, and acts on it as a user would:
// select rows, click a toolbar item or a field, change a field, answer a confirm, close a shown form, run an operation.
// Its views record what the plug-ins show.
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Host {

    private Host() {
    }

    /** A fresh platform (empty database, no locks), with this user and org logged in. */
    public static void boot(long userId, long orgId) {
        Db.boot();
        login(userId, orgId);
    }

    /** The user and org that the platform's requests run as. */
    public static void login(long userId, long orgId) {
        Db.userId = userId;
        Db.orgId = orgId;
    }

    /** Runs an operation on stored bills, as the platform does for the selected rows; the errors that stopped it. */
    public static List<String> operate(String operationKey, String entity, Object... pks) {
        DynamicObject[] objects = BusinessDataServiceHelper.load(pks, Db.type(entity));
        return get(OperationServiceHelper.executeOperate(operationKey, entity, objects, OperateOption.create()), "errors");
    }

    public static ListView openList(String formId) {
        return open(new ListView(formId), "lists");
    }

    /** Opens a bill: a stored one by its id, or a new one when the id is null. */
    public static BillView openBill(String formId, Object pk) {
        DynamicObject data = pk == null ? BusinessDataServiceHelper.newDynamicObject(formId) : BusinessDataServiceHelper.loadSingle(pk, formId);
        BillView view = new BillView(formId, data);
        open(view, "forms");
        if (pk == null) {
            view.plugins.forEach(p -> p.afterCreateNewData(new EventObject(view)));
        }
        view.plugins.forEach(p -> p.beforeBindData(new EventObject(view)));
        view.plugins.forEach(p -> p.afterBindData(new EventObject(view)));
        return view;
    }

    private static <V extends View> V open(V view, String section) {
        JSONArray classes = Db.settings.getJSONObject(section).getJSONArray(view.formId);
        for (Object className : classes == null ? new JSONArray() : classes) {
            AbstractFormPlugin plugin = create((String) className);
            set(plugin, "view", view);
            set(plugin, "model", view instanceof BillView ? ((BillView) view).model : null);
            view.plugins.add(plugin);
        }
        JSONObject controls = Db.settings.getJSONObject("controls").getJSONObject(view.formId);
        if (controls != null) {
            controls.forEach((key, kind) -> view.controls.put(key, "filtergrid".equals(kind) ? new FilterGrid(key)
                    : "combo".equals(kind) ? new ComboEdit(key) : new Control(key)));
        }
        view.plugins.forEach(p -> p.registerListener(new EventObject(view)));
        return view;
    }

    /** A view that records what its plug-ins show. */
    public static class View implements IFormView {
        final String formId;
        final List<AbstractFormPlugin> plugins = new ArrayList<>();
        final Map<String, Control> controls = new HashMap<>();
        public final List<String> tips = new ArrayList<>();
        public final List<String> errors = new ArrayList<>();
        public final List<FormShowParameter> shownForms = new ArrayList<>();
        public String confirm;
        private ConfirmCallBackListener confirmListener;
        private String confirmValue;

        View(String formId) {
            this.formId = formId;
        }

        @Override
        public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes types,
                                ConfirmCallBackListener listener, Map<Integer, String> buttons, String customValue) {
            confirm = message;
            confirmListener = listener;
            confirmValue = customValue;
        }

        @Override
        public void showErrorNotification(String message) {
            errors.add(message);
        }

        @Override
        public void showTipNotification(String message) {
            tips.add(message);
        }

        @Override
        public void showForm(FormShowParameter parameter) {
            shownForms.add(parameter);
        }

        @Override
        public Control getControl(String key) {
            return controls.get(key);
        }

        @Override
        public void updateView(String key) {
        }

        /** Closes the confirm with a button: 6 = yes, 2 = cancel. */
        public void answer(int button) {
            MessageBoxResult result = Arrays.stream(MessageBoxResult.values()).filter(r -> r.getValue() == button).findFirst().orElse(null);
            AbstractFormPlugin plugin = get(confirmListener, "plugin");
            confirm = null;
            plugin.confirmCallBack(new MessageBoxClosedEvent(get(confirmListener, "callBackId"), result, confirmValue));
        }

        /** The form id of the last form shown. */
        public String shownFormId() {
            return shownForms.isEmpty() ? null : get(shownForms.get(shownForms.size() - 1), "formId");
        }

        /** Closes the last form shown, handing its answer back to the plug-in that opened it. */
        public void closeShownForm(Object returnData) {
            CloseCallBack callBack = get(shownForms.remove(shownForms.size() - 1), "closeCallBack");
            AbstractFormPlugin plugin = get(callBack, "plugin");
            plugin.closedCallBack(new ClosedCallBackEvent(get(callBack, "actionId"), returnData));
        }

        /** Runs an operation of the form: the plug-ins may cancel it before it runs; false when cancelled. */
        public boolean operate(String operationKey) {
            FormOperate operate = new FormOperate(operationKey);
            BeforeDoOperationEventArgs args = new BeforeDoOperationEventArgs(operate);
            plugins.forEach(p -> p.beforeDoOperation(args));
            if (Host.<Boolean>get(args, "cancel")) {
                return false;
            }
            doOperation(operationKey);
            plugins.forEach(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate)));
            return true;
        }

        void doOperation(String operationKey) {
        }
    }

    /** The list of a form's bills. */
    public static class ListView extends View implements IListView {
        private final List<Object> selected = new ArrayList<>();
        public int refreshed;

        ListView(String formId) {
            super(formId);
        }

        public void select(Object... pks) {
            selected.clear();
            selected.addAll(Arrays.asList(pks));
        }

        /** Clicks a toolbar item. */
        public void click(String itemKey) {
            plugins.forEach(p -> p.itemClick(new ItemClickEvent(itemKey)));
        }

        @Override
        void doOperation(String operationKey) {
            if (!"new".equals(operationKey)) {
                errors.addAll(Host.operate(operationKey, formId, selected.toArray()));
            }
        }

        @Override
        public String getBillFormId() {
            return formId;
        }

        @Override
        public ListSelectedRowCollection getSelectedRows() {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (DynamicObject obj : BusinessDataServiceHelper.load(selected.toArray(), Db.type(formId))) {
                rows.add(new ListSelectedRow(obj.getPkValue(), Db.fields(formId).containsKey("billno") ? obj.getString("billno") : null));
            }
            return rows;
        }

        @Override
        public void clearSelection() {
            selected.clear();
        }

        @Override
        public void refresh() {
            refreshed++;
        }
    }

    /** A bill being edited; its model fires propertyChanged when a value changes. */
    public static class BillView extends View {
        public final Model model;

        BillView(String formId, DynamicObject data) {
            super(formId);
            this.model = new Model(this, data);
        }

        @Override
        public Control getControl(String key) {
            Control control = controls.get(key);
            if (control == null && model.entryOf(key) != null) {
                control = new Control(key);
                controls.put(key, control);
            }
            return control;
        }

        /** The user sets the filter of a filter grid (the stand-in's FilterCondition JSON). */
        public void filter(String gridKey, String conditionJson) {
            ((FilterGrid) getControl(gridKey)).SetValue(SerializationUtils.fromJsonString(conditionJson, FilterCondition.class));
        }

        /** Clicks the button of a field. */
        public void click(String key) {
            for (AbstractFormPlugin plugin : plugins) {
                if (Host.<List<String>>get(plugin, "clickKeys").contains(key)) {
                    plugin.click(new EventObject(getControl(key)));
                }
            }
        }

        @Override
        void doOperation(String operationKey) {
            if ("save".equals(operationKey)) {
                SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity()});
            } else {
                errors.addAll(Host.operate(operationKey, formId, model.getDataEntity().getPkValue()));
            }
        }
    }

    /** The data of a bill: header fields, and entry fields on the entry's current row unless a row is given. */
    public static class Model implements IDataModel {
        private final BillView view;
        private final DynamicObject data;
        private final Map<String, Integer> currentRows = new HashMap<>();
        public boolean dataChanged;

        Model(BillView view, DynamicObject data) {
            this.view = view;
            this.data = data;
        }

        /** "" for a header field, the entry of an entry field, null for an unknown key. */
        String entryOf(String key) {
            JSONObject fields = Db.fields(view.formId);
            if (fields.containsKey(key)) {
                return "";
            }
            for (Map.Entry<String, Object> f : fields.entrySet()) {
                if (f.getValue() instanceof JSONObject && ((JSONObject) f.getValue()).containsKey(key)) {
                    return f.getKey();
                }
            }
            return null;
        }

        private DynamicObject row(String key, int rowIndex) {
            String entry = entryOf(key);
            if (entry == null || entry.isEmpty()) {
                return data;
            }
            DynamicObjectCollection rows = data.getDynamicObjectCollection(entry);
            int index = rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
            return index < rows.size() ? rows.get(index) : null;
        }

        /** The user adds a row to an entry and moves to it; its index. */
        public int addRow(String entryKey) {
            DynamicObjectCollection rows = data.getDynamicObjectCollection(entryKey);
            rows.addNew();
            selectRow(entryKey, rows.size() - 1);
            return rows.size() - 1;
        }

        /** The user moves to a row of an entry. */
        public void selectRow(String entryKey, int rowIndex) {
            currentRows.put(entryKey, rowIndex);
        }

        @Override
        public DynamicObjectCollection getEntryEntity(String entryKey) {
            return data.getDynamicObjectCollection(entryKey);
        }

        @Override
        public void setValue(String key, Object value) {
            setValue(key, value, -1);
        }

        @Override
        public void setValue(String key, Object value, int rowIndex) {
            DynamicObject row = row(key, rowIndex);
            if (row == null) {
                return;
            }
            Object old = row.get(key);
            row.set(key, value);
            Object now = row.get(key);
            Object oldKey = old instanceof DynamicObject ? ((DynamicObject) old).getPkValue() : old;
            Object newKey = now instanceof DynamicObject ? ((DynamicObject) now).getPkValue() : now;
            if (!Objects.equals(oldKey, newKey)) {
                dataChanged = true;
                String entry = entryOf(key);
                int index = entry.isEmpty() ? -1 : rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
                PropertyChangedArgs args = new PropertyChangedArgs(Db.type(view.formId).findProperty(key), new ChangeData[]{new ChangeData(index)});
                view.plugins.forEach(p -> p.propertyChanged(args));
            }
        }

        @Override
        public Object getValue(String key) {
            return getValue(key, -1);
        }

        @Override
        public Object getValue(String key, int rowIndex) {
            DynamicObject row = row(key, rowIndex);
            return row == null ? null : row.get(key);
        }

        @Override
        public DynamicObject getDataEntity() {
            return data;
        }

        @Override
        public DynamicObject getDataEntity(boolean includeEntries) {
            return data;
        }

        @Override
        public void setDataChanged(boolean changed) {
            dataChanged = changed;
        }

        @Override
        public void deleteEntryData(String entryKey) {
            data.getDynamicObjectCollection(entryKey).clear();
        }

        @Override
        public int getEntryCurrentRowIndex(String entryKey) {
            return currentRows.getOrDefault(entryKey, 0);
        }
    }

    // ---------------------------------------------------------------- the platform's own wiring of its objects

    @SuppressWarnings("unchecked")
    public static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(className + " 无法实例化: " + e, e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Reads a field that a platform object keeps for the platform. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object target, String name) {
        try {
            return (T) field(target, name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a field that a platform object keeps for the platform. */
    public static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
