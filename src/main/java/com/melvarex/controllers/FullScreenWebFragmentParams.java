/*
 * Carries the settings for a full-screen web view: a title, HTML content, a URL to share and a
 * resolver for protected URLs. The nested Builder collects these through chained setters, and
 * build copies them into final fields. Any value not set stays null.
 */
package com.melvarex.controllers;

import com.melvarex.helpers.ProtectedURLHelper;

public class FullScreenWebFragmentParams
{
    private final String title;
    private final String htmlData;
    private final String sharedURL;
    private final ProtectedURLHelper.ProtectedURLResolver protectedURLResolver;

    /**
     * Copies the builder's current values, so later builder changes do not affect this instance.
     */
    public FullScreenWebFragmentParams(Builder builder)
    {
        this.title = builder.title;
        this.htmlData = builder.htmlData;
        this.sharedURL = builder.sharedURL;
        this.protectedURLResolver = builder.protectedURLResolver;
    }

    public String getTitle()
    {
        return title;
    }

    public String getHtmlData()
    {
        return htmlData;
    }

    public String getSharedURL()
    {
        return sharedURL;
    }

    public ProtectedURLHelper.ProtectedURLResolver getProtectedURLResolver()
    {
        return protectedURLResolver;
    }

    public static class Builder
    {
        private String title;
        private String htmlData;
        private String sharedURL;
        private ProtectedURLHelper.ProtectedURLResolver protectedURLResolver;

        public Builder withTitle(String title)
        {
            this.title = title;
            return this;
        }

        public Builder withHtmlData(String htmlData)
        {
            this.htmlData = htmlData;
            return this;
        }

        public Builder withSharedURL(String sharedURL)
        {
            this.sharedURL = sharedURL;
            return this;
        }

        public Builder withProtectedURLResolver(ProtectedURLHelper.ProtectedURLResolver protectedURLResolver)
        {
            this.protectedURLResolver = protectedURLResolver;
            return this;
        }

        /**
         * Each call returns a new instance from the builder's current values, and no field is
         * checked.
         */
        public FullScreenWebFragmentParams build()
        {
            return new FullScreenWebFragmentParams(this);
        }
    }
}
