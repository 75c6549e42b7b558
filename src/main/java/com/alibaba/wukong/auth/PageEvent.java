/*
 * Builds a page event hit by storing the page, event id and three arguments under fixed "_field_"
 * keys, then merging in a map of extra fields.
 */
package com.alibaba.wukong.auth;

import java.util.Map;

public class PageEvent extends HitBuilders.HitBuilder{
    public PageEvent(String aPage, // 页面名称
                     int aEventId, // 事件id
                     String aArg1, // 字段1
                     String aArg2, // 字段2
                     String aArg3, // 字段3
                     Map<String,String> aHitMap //扩展字段
    ) {
        // Empty or null strings are skipped, so an absent argument leaves its key unset rather
        // than storing "".
        if(!StringUtils.isEmpty(aPage)){
            super.setProperty("_field_page",aPage);
        }
        // The event id is always stored, as its decimal text; for example 2001 becomes "2001".
        super.setProperty("_field_event_id", ""+aEventId);

        if(!StringUtils.isEmpty(aArg1)){
            super.setProperty("_field_arg1",aArg1);
        }
        if(!StringUtils.isEmpty(aArg2)){
            super.setProperty("_field_arg2",aArg2);
        }
        if(!StringUtils.isEmpty(aArg3)){
            super.setProperty("_field_arg3",aArg3);
        }
        // The extra map is applied after the fixed fields.
        super.setProperties(aHitMap);

    }
}
