package com.fenlenix.dynamicengine.view;

/*
 * Request to load a new page.
 */
public class PageRequest extends NamedRequest{
    /**
     * The inherited name, not the url, is the key PageNavigator uses to look up a custom web view
     * provider.
     */
    private String pageId;
    private String label;
    private String url;

    /**
     * @return the url to navigate to.
     */
    public String getUrl(){
        return this.url;
    }

    public void setLabel(String label){
        this.label = label;
    }

    /**
     * @return the javascript page id of the new page
     */
    public String getPageId(){
        return this.pageId;
    }

    /**
     * Sets the url to navigate this request to.
     */
    public void setUrl(String url){
        this.url = url;
    }

    /**
     * Sets the javascript page id of the new page.
     */
    public void setPageId(String pageId){
        this.pageId = pageId;
    }
}
