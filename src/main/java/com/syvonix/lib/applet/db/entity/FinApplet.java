/*
 * Holds one cached applet record as public fields with no logic; the boxed Integer and Long fields
 * start as null, so reading them as primitives needs a null check first.
 */
package com.syvonix.lib.applet.db.entity;

import com.syvonix.lib.applet.rest.model.AppRuntimeDomain;
import com.syvonix.lib.applet.rest.model.Package;
import com.syvonix.lib.applet.rest.model.WechatLoginInfo;

import java.util.List;
import java.util.Map;

/**
 * An applet version as the store describes it, kept in the applet cache with where its package
 * lies (path) and when it was last used.
 */
public class FinApplet {
    public String id;
    public String codeId;
    public String name;
    public String appletType;
    public String developer;
    public Integer developerStatus;
    public String icon;
    public String description;
    public String thumbnail;
    public String version;
    public String versionDescription;
    /**
     * Starts at 0 rather than null, unlike the other boxed numbers here, so it can be unboxed
     * without a check.
     */
    public Integer sequence = 0;
    public boolean inGrayRelease;
    public String groupId;
    public String groupName;
    public Map<String, Object> info;
    public String frameworkVersion;
    public String url;
    public String createdBy;
    public Long createdTime;
    public String fileMd5;
    public List<Package> packages;
    /**
     * Starts as an empty instance, so it stays non-null until something assigns null.
     */
    public WechatLoginInfo wechatLoginInfo = new WechatLoginInfo();
    public String appTag;
    public Integer privacySettingType;
    public Long timeLastUsed;
    public Integer numberUsed;
    public String apiUrl;
    public String path;
    public boolean isNeedCrt;
    public String hashcode;
    public String finStoreName;
    public AppRuntimeDomain appRuntimeDomain;
}
