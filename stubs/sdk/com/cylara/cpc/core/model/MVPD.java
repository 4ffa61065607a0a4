/* Stand-in for the Cylara CPC SDK (com.cylara.cpc, not served by any registry): MVPD, a TV provider a
   user signs in with. */
package com.cylara.cpc.core.model;

public class MVPD {

    private final String id;
    private final String name;
    private final String ttl;
    private final String apploggedInImage_2x;

    public MVPD(String id, String name, String ttl, String apploggedInImage_2x) {
        this.id = id;
        this.name = name;
        this.ttl = ttl;
        this.apploggedInImage_2x = apploggedInImage_2x;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTtl() {
        return ttl;
    }

    public String getApploggedInImage_2x() {
        return apploggedInImage_2x;
    }
}
