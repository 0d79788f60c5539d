// Stand-in for Simple Facebook 2.x's entities.Feed, written from the app's calls.
package com.sromku.simple.fb.entities;

public class Feed {

    public String name, description, link, picture;

    public static class Builder {

        private final Feed feed = new Feed();

        public Builder setName(String name) {
            feed.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            feed.description = description;
            return this;
        }

        public Builder setLink(String link) {
            feed.link = link;
            return this;
        }

        public Builder setPicture(String picture) {
            feed.picture = picture;
            return this;
        }

        public Feed build() {
            return feed;
        }
    }
}
