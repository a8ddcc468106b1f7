package com.tools;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DubboClientTest {

    public static class Person {
        private String name = "";
        private int age;
        private List<String> tags = new ArrayList<>();

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getAge() { return age; }
        public void setAge(int age) { this.age = age; }
        public List<String> getTags() { return tags; }
        public void setTags(List<String> tags) { this.tags = tags; }
    }

    @Test
    public void object2JsonGivesTheDefaultsOfANewInstance() {
        assertEquals("{\"age\":0,\"name\":\"\",\"tags\":[]}", DubboClient.object2Json(Person.class.getName()));
    }
}
