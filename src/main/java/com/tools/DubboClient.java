/*
 * Calls remote Dubbo services generically, without needing their interface classes on the
 * classpath. The constructor stores application, registry, protocol and group settings in a
 * template ReferenceConfig. request copies these into a per-interface config and takes a
 * GenericService proxy from the shared ReferenceConfigCache. It then turns a JSON array of {type,
 * data} descriptors into argument values through the recursive deal_request_param and returns the
 * call's result serialized as JSON. object2Json separately produces a JSON skeleton of a class by
 * serializing a freshly constructed instance.
 */
package com.tools;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ReferenceConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.utils.ReferenceConfigCache;
import org.apache.dubbo.rpc.service.GenericService;

public class DubboClient {

    //远程调用的公共配置（应用、注册中心、协议与分组），每个接口的引用配置由它复制
    private ReferenceConfig<GenericService> referenceConfig = new ReferenceConfig<>();
    //注册中心地址
    private String registryAddresses;
    //注册中心协议
    private String protocol;

    /**
     * Demo entry point: the first argument replaces the default registry address, and the same
     * call with one Set argument of three String descriptors is sent five times; later calls reuse
     * the cached proxy.
     */
    public static void main(String[] args) {
        String registryAddresses = args.length > 0 ? args[0] : "zookeeper://zookeeper.example:2181";
        DubboClient dubboClient = new DubboClient(registryAddresses, "dubbo", "test");

        for (int i = 0; i < 5; i++) {
            dubboClient.request("com.ztjy.familybase.facade.IFamilyUserFacade", "batchFamilyUserDetail",
                    "[{\"type\":\"java.util.Set\",\"data\":[{\"type\":\"java.lang.String\",\"data\":\"921a470914bb0bd6bb12\"},{\"type\":\"java.lang.String\",\"data\":\"7c97d54181a1b9ef2c96\"},{\"type\":\"java.lang.String\",\"data\":\"JVlah7Au2kVr6JzhfIV\"}]}]"
            );
        }
    }

    public DubboClient(String registryAddresses, String protocol, String group) {

        this.registryAddresses = registryAddresses;
        this.protocol = protocol;

        ApplicationConfig applicationConfig = new ApplicationConfig();
        applicationConfig.setName("sample_auto_test");

        // Comma-separated addresses become one RegistryConfig each, so "a:2181,b:2181" yields two
        // registries and a string without commas yields one.
        List tmpRegistryAddresses = Arrays.asList(registryAddresses.split(","));
        List<RegistryConfig> registryConfigs = new ArrayList<>();
        for (int i = 0; i < tmpRegistryAddresses.size(); i++) {
            RegistryConfig registryConfig = new RegistryConfig();
            registryConfig.setAddress(tmpRegistryAddresses.get(i).toString());
            registryConfigs.add(registryConfig);
        }

        referenceConfig.setApplication(applicationConfig);
        referenceConfig.setRegistries(registryConfigs);
        referenceConfig.setProtocol(protocol);
        // Generic mode lets $invoke take plain maps and JDK types instead of the provider's own
        // classes.
        referenceConfig.setGeneric(true);
        // 字符串 "null" 表示不设置分组
        if (!"null".equals(group)) {
            referenceConfig.setGroup(group);
        }

        System.out.println("registries:" + registryAddresses);
        System.out.println("protocol:" + protocol);
    }

    /**
     * Recursively converts one {type, data} descriptor into a Java value. Container types hold
     * nested descriptors in data and are rebuilt element by element, while other types are built
     * from data itself.
     */
    private Object deal_request_param(JSONObject param_json_object) {
        Object object = null;
        String type = param_json_object.getString("type");
        type = type.trim();
        // Any type containing java.lang other than String is built through its static
        // valueOf(String). For example, {type: java.lang.Integer, data: "42"} gives Integer 42. A
        // class without such a method, or text that valueOf rejects, ends in
        // IllegalArgumentException carrying the type name.
        if (type.contains("java.lang")) {
            if ("java.lang.String".equals(type)) {
                object = param_json_object.getString("data");
            } else {
                try {
                    Class paramClass = Class.forName(type);
                    Method method = paramClass.getMethod("valueOf", String.class);
                    // A missing data field reaches valueOf as the text "null", because
                    // String.valueOf turns a null reference into that word.
                    object = method.invoke(null, String.valueOf(param_json_object.getString("data")));
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(type, e);
                } catch (NoSuchMethodException e) {
                    throw new IllegalArgumentException(type, e);
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException(type, e);
                } catch (InvocationTargetException e) {
                    throw new IllegalArgumentException(type, e);
                }
            }
        } else if ("java.util.List".equals(type)) {
            List arrayList = new ArrayList();
            JSONArray param_list_data_json_array = param_json_object.getJSONArray("data");
            for (int i = 0; i < param_list_data_json_array.size(); i++) {
                Object tmp_object = deal_request_param(param_list_data_json_array.getJSONObject(i));
                arrayList.add(tmp_object);
            }
            object = arrayList;
        } else if ("java.util.Set".equals(type)) {
            // Equal elements collapse, so three descriptors with the same data yield a one-element
            // set.
            Set hashSet = new HashSet();
            JSONArray param_set_data_json_array = param_json_object.getJSONArray("data");
            for (int i = 0; i < param_set_data_json_array.size(); i++) {
                Object tmp_object = deal_request_param(param_set_data_json_array.getJSONObject(i));
                hashSet.add(tmp_object);
            }
            object = hashSet;
        } else if ("java.util.Collection".equals(type)) {
            // Collection is filled as an ArrayList, keeping element order and duplicates.
            Collection collection = new ArrayList();
            JSONArray param_collection_data_json_array = param_json_object.getJSONArray("data");
            for (int i = 0; i < param_collection_data_json_array.size(); i++) {
                Object tmp_object = deal_request_param(param_collection_data_json_array.getJSONObject(i));
                collection.add(tmp_object);
            }
            object = collection;
        } else if ("java.util.Map".equals(type)) {
            // Map data is an array of two-element arrays, each holding a key descriptor and then a
            // value descriptor. For example, [[{type: java.lang.String, data: "k"}, {type:
            // java.lang.Integer, data: "1"}]] gives {k=1}. A later pair with an equal key
            // overwrites an earlier one.
            Map map = new HashMap();
            JSONArray param_map_data_json_array = param_json_object.getJSONArray("data");
            for (int i = 0; i < param_map_data_json_array.size(); i++) {
                JSONArray tmp_map = param_map_data_json_array.getJSONArray(i);
                map.put(deal_request_param(tmp_map.getJSONObject(0)), deal_request_param(tmp_map.getJSONObject(1)));
            }
            object = map;
        } else {
            try {
                // When the class is on the local classpath, fastjson binds the data text to it.
                object = JSON.parseObject(param_json_object.getString("data"), Class.forName(type));
            } catch (ClassNotFoundException e) {
                // 本地没有该类（如远程 DTO）时按 Map 传递，由服务端转成该类型
                object = JSON.parse(param_json_object.getString("data"));
            }
        }
        return object;
    }

    public String request(String requestInterfaceClassName, String requestMethod, String params) {
        // 每个接口一份引用配置，取构造时的注册中心、协议与分组；已初始化的配置会沿用旧接口的代理
        ReferenceConfig<GenericService> referenceConfig = new ReferenceConfig<>();
        referenceConfig.setApplication(this.referenceConfig.getApplication());
        referenceConfig.setRegistries(this.referenceConfig.getRegistries());
        referenceConfig.setProtocol(protocol);
        referenceConfig.setGroup(this.referenceConfig.getGroup());
        referenceConfig.setInterface(requestInterfaceClassName);
        referenceConfig.setGeneric(true);

        // get initializes the reference on first use for its key and returns the stored proxy on
        // later calls.
        ReferenceConfigCache referenceConfigCache = ReferenceConfigCache.getCache();
        GenericService genericService = referenceConfigCache.get(referenceConfig);

        System.out.println("requestInterfaceClassName:" + requestInterfaceClassName);
        System.out.println("requestMethod:" + requestMethod);
        System.out.println("params:" + params);

        // params must be a JSON array of descriptors. An empty array invokes the method with no
        // argument types and no values.
        JSONArray param_json_array = JSON.parseArray(params);
        if (0 == param_json_array.size()) {
            Object tmp_result = genericService.$invoke(requestMethod, new String[]{}, new Object[]{});
            String result = JSON.toJSONString(tmp_result, SerializerFeature.WriteMapNullValue);
            System.out.println("response:" + result);
            return result;
        }

        // 整体传输的参数
        int param_json_array_size = param_json_array.size();
        Object[] params_objects = new Object[param_json_array_size];
        String[] params_types = new String[param_json_array_size];
        // Each descriptor supplies both the value and, through its type text, the parameter type
        // name that the provider uses to pick the overload. The two arrays therefore stay aligned
        // by index.
        for (int i = 0; i < param_json_array_size; i++) {
            Object param_object = deal_request_param(param_json_array.getJSONObject(i));
            params_objects[i] = param_object;
            params_types[i] = param_json_array.getJSONObject(i).getString("type");
        }

        Object tmp_result = genericService.$invoke(requestMethod, params_types, params_objects);
        // WriteMapNullValue keeps null-valued map entries in the output instead of dropping them.
        // A null result is serialized as the text null.
        String result = JSON.toJSONString(tmp_result, SerializerFeature.WriteMapNullValue);
        System.out.println("response:" + result);
        return result;
    }

    /**
     * Builds a JSON skeleton of a class by serializing, via json-lib, an instance made with its
     * no-argument constructor. A missing class, an abstract type or an inaccessible constructor is
     * rethrown as IllegalArgumentException whose message is the class name.
     */
    public static String object2Json(String className) {
        net.sf.json.JSONObject jsonObject = null;

        try {
            try {
                jsonObject = net.sf.json.JSONObject.fromObject(Class.forName(className).newInstance());
            } catch (InstantiationException e) {
                throw new IllegalArgumentException(className, e);
            } catch (IllegalAccessException e) {
                throw new IllegalArgumentException(className, e);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(className, e);
        }


        return jsonObject.toString();
    }
}
