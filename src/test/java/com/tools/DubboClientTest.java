package com.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.apache.dubbo.rpc.service.GenericService;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ztjy.familybase.facade.FamilyUserFacade;

public class DubboClientTest {

    private static final String REGISTRY = "zookeeper://127.0.0.1:21810";

    /**
     * Passed to request by its binary name with a JSON object as data; its field initializers
     * supply the "", 0 and empty list that object2Json is expected to show.
     */
    public static class Person implements Serializable {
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

    /** Starts the stand-in with its ZooKeeper, and providers that hand back their interface and what they received. */
    @BeforeClass
    public static void startRegistryAndProviders() throws Exception {
        // Must come before the exports below, because it starts the ZooKeeper server they register
        // with.
        FamilyUserFacade.main(new String[]{REGISTRY});
        for (String interfaceName : new String[]{"demo.Echo", "demo.A", "demo.B"}) {
            ServiceConfig<GenericService> serviceConfig = new ServiceConfig<>();
            serviceConfig.setRegistry(new RegistryConfig(REGISTRY));
            serviceConfig.setProtocol(new ProtocolConfig("dubbo"));
            serviceConfig.setInterface(interfaceName);
            // Implements GenericService's $invoke, so whatever request serializes back is the
            // array [interface, method, parameter types, arguments].
            serviceConfig.setRef((method, types, args) -> new Object[]{interfaceName, method, types, args});
            serviceConfig.export();
        }
    }

    @Test
    public void mainPrintsFiveResponsesWithTheUsersDetails() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush means nothing is left buffered when the original stream is restored in the
        // finally block.
        System.setOut(new PrintStream(printed, true));
        try {
            DubboClient.main(new String[]{REGISTRY});
        } finally {
            System.setOut(out);
        }
        // Only lines starting with "response:" count, so other output such as logging is ignored.
        String[] responses = Arrays.stream(printed.toString().split("\n"))
                .filter(line -> line.startsWith("response:")).toArray(String[]::new);
        assertEquals(5, responses.length);
        for (String response : responses) {
            assertTrue(response, response.contains("{'name':'Li Ming','userId':'921a470914bb0bd6bb12'}".replace('\'', '"')));
            assertTrue(response, response.contains("{'name':'Wang Fang','userId':'7c97d54181a1b9ef2c96'}".replace('\'', '"')));
            assertTrue(response, response.contains("{'name':'Zhang Wei','userId':'JVlah7Au2kVr6JzhfIV'}".replace('\'', '"')));
        }
    }

    @Test
    public void requestConvertsEachTypedParameter() {
        // Each parameter is a {type, data} pair. Collection elements are typed the same way, a Map
        // is a list of [key, value] pairs, and demo.RemoteOnly has no local class, yet it is still
        // expected to pass through as a plain object.
        String params = ("[{'type':'java.lang.Integer','data':'7'},{'type':'java.lang.Long','data':'12345678901'},"
                + "{'type':'java.lang.Boolean','data':'true'},"
                + "{'type':'java.util.List','data':[{'type':'java.lang.String','data':'a'}]},"
                + "{'type':'java.util.Set','data':[{'type':'java.lang.String','data':'b'}]},"
                + "{'type':'java.util.Collection','data':[{'type':'java.lang.String','data':'c'}]},"
                + "{'type':'java.util.Map','data':[[{'type':'java.lang.String','data':'k'},{'type':'java.lang.Integer','data':'1'}]]},"
                + "{'type':'com.tools.DubboClientTest$Person','data':{'name':'Ann','age':3,'tags':['t']}},"
                + "{'type':'demo.RemoteOnly','data':{'id':5}}]").replace('\'', '"');
        // The declared types come back in order. The data strings are converted, so "12345678901"
        // arrives as a number beyond int range, and Person's fields are listed alphabetically.
        String expected = ("['demo.Echo','m',['java.lang.Integer','java.lang.Long','java.lang.Boolean','java.util.List',"
                + "'java.util.Set','java.util.Collection','java.util.Map','com.tools.DubboClientTest$Person','demo.RemoteOnly'],"
                + "[7,12345678901,true,['a'],['b'],['c'],{'k':1},{'age':3,'name':'Ann','tags':['t']},{'id':5}]]").replace('\'', '"');
        assertEquals(expected, new DubboClient(REGISTRY, "dubbo", "null").request("demo.Echo", "m", params));
    }

    @Test
    public void eachRequestReachesTheInterfaceItNames() {
        DubboClient dubboClient = new DubboClient(REGISTRY, "dubbo", "null");
        // The same client reaches two interfaces, and each answer carries the name of the
        // interface that served it; "[]" yields empty types and arguments.
        assertEquals("['demo.A','m1',[],[]]".replace('\'', '"'), dubboClient.request("demo.A", "m1", "[]"));
        assertEquals("['demo.B','m2',[],[]]".replace('\'', '"'), dubboClient.request("demo.B", "m2", "[]"));
    }

    @Test
    public void object2JsonGivesTheDefaultsOfANewInstance() {
        assertEquals("{\"age\":0,\"name\":\"\",\"tags\":[]}", DubboClient.object2Json(Person.class.getName()));
    }
}
