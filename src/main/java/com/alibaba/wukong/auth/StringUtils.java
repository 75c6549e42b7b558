/*
 * String helpers: an emptiness test, conversion of any object to text, a 31-based string hash, and
 * two ways of joining a map into comma-separated key=value pairs. The two map joiners differ only
 * in URL-encoding each key and value. Both read values through toStringValue.
 */
package com.alibaba.wukong.auth;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class StringUtils {
    /**
     * Null and zero-length strings count as empty; whitespace such as " " does not.
     */
    public static boolean isEmpty(String str){
        return null == str || str.length() <= 0;
    }


    /**
     * Never returns null. Null becomes "", boxed numbers use Java's string concatenation, and any
     * other object uses its own toString. For example, Double 1.0 gives "1.0" and Integer 7 gives
     * "7".
     */
    public static String toStringValue(Object o){
        return o==null?"" :
                o instanceof String?((String) o).toString():
                        o instanceof Integer?(((Integer) o).intValue()) +"":
                                o instanceof Long?(((Long) o).longValue())+"":
                                        o instanceof Double?(((Double) o).doubleValue()) +"":
                                                o instanceof Float?(((Float) o).floatValue()) +"":
                                                        o instanceof Short?(((Short) o).shortValue()) +"":
                                                                o instanceof Byte?(((Byte) o).byteValue()) +"":
                                                                        o instanceof Boolean?((Boolean) o).toString():
                                                                                o instanceof Character ?((Character) o).toString():
                                                                                        o.toString();
    }


    /**
     * Computes the same 31-based polynomial as String.hashCode, with int overflow wrapping
     * silently. Example: "ab" gives 31*97 + 98 = 3105. An empty string returns 0, and a null value
     * throws NullPointerException.
     */
    public static int javaHash(String value){
        int h=0;
        // h starts at 0, so this condition depends only on the length.
        if (h==0 && value.length()>0){
            char [] val=value.toCharArray();
            for (int i=0;i< val.length;i++){
                h=31*h+ val[i];
            }
        }
        return h;
    }

    /*把Map转换成 以, 分割的字符 */
    public static String mapToQuery(Map<String,String> pMaps){
        // A null map returns null and an empty map returns "". Entries appear in the map's keySet
        // iteration order, so a HashMap gives no fixed order.
        String lRtnString = null;
        if(null != pMaps){
            // 是否为第一个参数
            boolean lIsFirst = true;
            StringBuffer lSB = new StringBuffer();
            for(Object o: pMaps.keySet()){
                // toStringValue never returns null, so every entry is written and the null check
                // below always passes. A null value shows up as an empty string; for example,
                // {a=null} gives "a=".
                String lValue = StringUtils.toStringValue(pMaps.get(o));
                String lKey = StringUtils.toStringValue(o);
                // 只记录不是null的参数
                if(lValue != null && lKey != null){
                    if(lIsFirst){
                        lSB.append( lKey + "=" + lValue);
                        lIsFirst = false;
                    }else{
                        lSB.append(",").append(lKey + "=" + lValue);
                    }
                }
            }
            lRtnString = lSB.toString();
        }
        return lRtnString;
    }


    // 将URL 强制编码
    public static String mapToEncodedQuery(Map<String,String> pMaps){
        // Same joining rules as mapToQuery, but each key and value is form-encoded as UTF-8. The
        // separating commas are left as they are, while commas inside data become %2C.
        String lRtnString = null;
        if(null != pMaps){
            // 是否为第一个参数
            boolean lIsFirst = true;
            StringBuffer lSB = new StringBuffer();
            for(Object o: pMaps.keySet()){
                String lValue = StringUtils.toStringValue(pMaps.get(o));
                String lKey = StringUtils.toStringValue(o);
                // 只记录不是null的参数
                if(lValue != null && lKey != null){
                    if(lIsFirst){
                        try {
                            // Example: key "a b" with value "x,y" gives "a+b=x%2Cy".
                            lSB.append(URLEncoder.encode(lKey,"UTF-8") + "=" + URLEncoder.encode(lValue,"UTF-8"));
                            // lIsFirst is cleared only after a successful append, so if the first
                            // entry could not be encoded, the next entry starts without a leading
                            // comma. UTF-8 is a charset every Java platform must support.
                            lIsFirst = false;
                        }catch(UnsupportedEncodingException e){
                            e.printStackTrace();
                        }
                    }else{
                        try {
                            lSB.append(",").append(URLEncoder.encode(lKey,"UTF-8") + "=" + URLEncoder.encode(lValue,"UTF-8"));
                        }catch(UnsupportedEncodingException e){
                            e.printStackTrace();
                        }
                    }
                }
            }
            lRtnString = lSB.toString();
        }
        return lRtnString;
    }
}
