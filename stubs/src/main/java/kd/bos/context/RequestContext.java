// Stand-in for the Kingdee Cosmic class kd.bos.context.RequestContext: the user and org the host logged in.
package kd.bos.context;

import standin.Db;

public class RequestContext {

    public static RequestContext get() {
        return new RequestContext();
    }

    public long getOrgId() {
        return Db.orgId;
    }

    public long getCurrUserId() {
        return Db.userId;
    }
}
