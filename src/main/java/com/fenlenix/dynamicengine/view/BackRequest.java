package com.fenlenix.dynamicengine.view;

/*
 * Request to navigate back.
 */
public class BackRequest extends NamedRequest {
    /**
     * The transition played to the page shown after navigating back. The inherited name selects
     * where the stack stops.
     */
    private String transition;

    /**
     * @return the id of the transition to play.
     */
    public String getTransition(){
        return this.transition;
    }

    /**
     * Sets the id of the transition to play.
     */
    public void setTransition(String transition){
        this.transition = transition;
    }
}
