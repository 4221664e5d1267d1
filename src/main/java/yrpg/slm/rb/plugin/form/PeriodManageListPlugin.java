/*
 * Stops the list's "new" operation, with an error notification, when a record already exists for
 * the organization in the current request context, so each organization keeps one
 * period-management record.
 */
package yrpg.slm.rb.plugin.form;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 期间管理列表插件
 * 控制一个组织只能维护一个期间
 */
public class PeriodManageListPlugin extends AbstractListPlugin implements Plugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // The list's bill form id names the entity queried, so the check covers whatever bill this
        // list shows.
        String entity = ((IListView)this.getView()).getBillFormId();
        if (StringUtils.equals("new",opKey)){
            if (isExistOrg(entity)){
                args.setCancel(true);
                this.getView().showErrorNotification("当前组织已存在期间管理");
            }
        }
    }

    /**
     * 判断当前组织是否已存在期间管理
     */
    private Boolean isExistOrg(String entity){
        Long orgId = RequestContext.get().getOrgId();
        // Matches rows whose "org" field equals the context organization id; exists is true when
        // any row matches.
        QFilter orgQf = new QFilter("org", "=",orgId);
        return QueryServiceHelper.exists(entity, orgQf.toArray());
    }


}
