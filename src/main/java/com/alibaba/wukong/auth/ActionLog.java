/*
 * Keeps a bounded, synchronized list of recent action strings and joins the newest of them into
 * one delimited string. addAction appends non-empty entries and drops the oldest once listSize is
 * reached, and joinRecentActions reads them back, optionally capped in length by maxTextSize.
 */
package com.alibaba.wukong.auth;

import java.util.ArrayList;

public class ActionLog {
    private ArrayList<String> actions;
    /**
     * Any value of zero or below means no length cap; only the partial-join branch checks it.
     */
    private int maxTextSize = -1;
    private int listSize = 50;

    public ActionLog() {
    	actions = new ArrayList<String>();
    }

    public synchronized String joinRecentActions(int amount, String aDelim) {
        boolean isFirst = true;
        String text = "";
        String delim = aDelim;

        if (StringUtil.isEmpty(delim)) {
            delim = ",";
        }

        if (amount <= 0) {
            text = "";
        } else if (amount < actions.size()) {
            // Example: with 5 entries and amount 2, the loop starts at index 3 and joins entries 3
            // and 4.
            int upStart = actions.size() - amount;
            for (int i = upStart; i < actions.size(); i++) {
            
                String action = actions.get(i);
                // The check ignores the delimiter length: with cap 10 and text "abcd,efgh" (9), a
                // next action "xy" gives 2 + 9 = 11 and stops the loop.
                if (maxTextSize > 0 && action.length() + text.length() > maxTextSize) {
                    break;
                }

                if (!StringUtil.isEmpty(action)) {

                    if (!isFirst) {
                        text = text + delim;
                    }
                    text = text +  action;
                    isFirst = false;
                }
            }
        } else {
        
            // When amount covers the whole list, every entry is joined and maxTextSize is not
            // applied.
            for (String action : actions) {
                if (!isFirst) {
                    text = text + delim;
                }
                text = text + action;
                isFirst = false;
            }
        }
        return text;
    }

    public synchronized void addAction(String action) {
        if (!StringUtil.isEmpty(action)) {

            // Removing index 0 drops the oldest entry, so the list never grows past listSize.
            if (actions.size() >= listSize) {
                actions.remove(0);
            }
            actions.add(action);
        }
        
    }
    
    public  synchronized void clear()  {
    	if (actions != null ) {
    		actions.clear();
    	}
    }

    public void setMaxTextSize(int maxTextSize) {
        this.maxTextSize = maxTextSize;
    }
    public void setListSize(int listSize) {
        // Zero or negative sizes are ignored and the previous size, 50 by default, stays.
        if (listSize > 0) {
            this.listSize = listSize;
        }
    }

}
