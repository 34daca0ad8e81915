package com.fenlenix.dynamicengine.view;

/*
 * Request to navigate back.
 */
public class BackRequest extends NamedRequest {
    /**
     * Used only as the title of the page shown after navigating back. The inherited name selects
     * where the stack stops.
     */
    private String target;

    /**
     * @return the page name to navigate back to.
     */
    public String getTarget(){
        return this.target;
    }

    /**
     * Sets the name of the page to navigate back to.
     */
    public void setTarget(String target){
        this.target = target;
    }
}
