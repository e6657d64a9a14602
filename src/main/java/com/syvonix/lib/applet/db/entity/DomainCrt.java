package com.syvonix.lib.applet.db.entity;

/** A domain's certificate (hex of its DER bytes) for an organisation, stored by domain. */
public class DomainCrt {
    public String organId;
    public String domain;
    public String crt;
    public boolean expired;

    public DomainCrt(String organId, String domain, String crt, boolean expired) {
        this.organId = organId;
        this.domain = domain;
        this.crt = crt;
        this.expired = expired;
    }

    public DomainCrt deepCopy() {
        return new DomainCrt(organId, domain, crt, expired);
    }
}
