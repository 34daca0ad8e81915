package com.fenlenix.dynamicengine.view;

/**
 * This class represents a request that has a name.
 */
public class NamedRequest {
    /**
     * Null means no name. PageNavigator then pops a single page on back, and uses the name to pick
     * a web view provider.
     */
    private String name;

    /**
     * @return the name of this request.
     */
    public String getName(){
        return name;
    }

    /**
     * Sets the name of this request.
     */
    public void setName(String name){
        this.name = name;
    }
}
