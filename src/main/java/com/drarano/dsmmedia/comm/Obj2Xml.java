/*
 * Serializes an object into a single-element XML string whose attributes are the object's declared
 * fields, read by reflection. oTx calls field2Value to fill two parallel arrays of names and
 * string values, indexed the same as getDeclaredFields. It then writes one attribute for each
 * non-null name after the BDP1 root, so a reader keyed on attribute names can rebuild the object.
 */
package com.drarano.dsmmedia.comm;

import java.lang.reflect.Field;

public class Obj2Xml {
    
    private static final String ROOT = "<BDP1";
    private static final String SPACE = " ";
    private static final String EQUALTO = "=";
    private static final String DOUBLEQUOTATIONMARKS = "\"";
    private static final String END = "/>";
    private static final String XMLTITLE = "<?xml version=\"1.0\"?>";

    /**
     * For Person("a&b", true) this gives <?xml version="1.0"?><BDP1 obj="a&amp;b" level="true"/>,
     * with attribute order following getDeclaredFields.
     */
    public static String oTx(Object o){
        String result = "";
        StringBuffer buff = new StringBuffer(2048);
        
        buff.append(XMLTITLE).append(ROOT);
        
        Class<?> c = o.getClass();
        Field[] f = c.getDeclaredFields();     
        int length = f.length;
        String[] values = new String[length];
        String[] fields = new String[length];
        
        field2Value(f,o,fields,values);
        for (int j = 0; j < length; j++)
        {
            // Name slots stay null for serialVersionUID and null values, so those fields are left out.
            if(fields[j] != null){
                // & is escaped first so the &lt; and &quot; added next are not escaped a second
                // time.
                buff.append(SPACE)
                    .append(fields[j]).append(EQUALTO)
                    .append(DOUBLEQUOTATIONMARKS).append(values[j].replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"))
                    .append(DOUBLEQUOTATIONMARKS);
                    
            }
        }
        buff.append(END);
        
        result = buff.toString();
        return result;
    }
    
    /**
     * Both arrays must be at least f.length long; a field whose read throws keeps null slots and
     * is then skipped by oTx.
     */
    private static void field2Value(Field[] f,Object o,String[] fields,String[] values) {
        int length = f.length;
        for (int i = 0; i < length; i++) 
        {
            try {
                if(!f[i].getName().equals("serialVersionUID")){
                    f[i].setAccessible(true);
                    // A null value is left out, as a missing attribute reads back as null.
                    values[i] = f[i].get(o) == null ? null : f[i].get(o).toString();
                    fields[i] = values[i] == null ? null : f[i].getName();
                }
                
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
                  
        }
    
    }

}
