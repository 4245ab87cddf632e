/*
 * Serializable holder for a text value obj and a boolean level, settable through the constructor
 * or setters; passed to Obj2Xml, both fields become attributes.
 */
package com.drarano.dsmmedia.comm;

import java.io.Serializable;

public class Person implements Serializable {
    private static final long serialVersionUID = -5224752021185266812L;
    private String obj;
    private boolean level;
    
    public Person(String obj, boolean level){
        this.obj = obj;
        this.level = level;
    }
    
    public String getObj() {
        return obj;
    }
    public void setObj(String obj) {
        this.obj = obj;
    }
    public boolean getLevel() {
        return level;
    }
    public void setLevel(boolean level) {
        this.level = level;
    }
}
