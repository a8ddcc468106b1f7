// Stand-in for the remote family-user service, which can't be had here: looks users up in a small in-memory table.
// Its main starts a ZooKeeper server on the port of the registry address (zookeeper://127.0.0.1:2181 by default)
// and exports the service there with protocol dubbo and group test, as DubboClient.main asks.
package com.ztjy.familybase.facade;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.dubbo.common.URL;
import org.apache.dubbo.config.ApplicationConfig;
import org.apache.dubbo.config.ProtocolConfig;
import org.apache.dubbo.config.RegistryConfig;
import org.apache.dubbo.config.ServiceConfig;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

public class FamilyUserFacade implements IFamilyUserFacade {

    private static final Map<String, String> NAMES = new HashMap<>();

    static {
        NAMES.put("921a470914bb0bd6bb12", "Li Ming");
        NAMES.put("7c97d54181a1b9ef2c96", "Wang Fang");
        NAMES.put("JVlah7Au2kVr6JzhfIV", "Zhang Wei");
    }

    @Override
    public List<Map<String, String>> batchFamilyUserDetail(Set<String> userIds) {
        List<Map<String, String>> details = new ArrayList<>();
        for (String userId : userIds) {
            if (NAMES.containsKey(userId)) {
                Map<String, String> detail = new HashMap<>();
                detail.put("userId", userId);
                detail.put("name", NAMES.get(userId));
                details.add(detail);
            }
        }
        return details;
    }

    public static void main(String[] args) throws Exception {
        String registryAddress = args.length > 0 ? args[0] : "zookeeper://127.0.0.1:2181";
        URL registryUrl = URL.valueOf(registryAddress);
        File dataDir = Files.createTempDirectory("zookeeper").toFile();
        ServerCnxnFactory.createFactory(new InetSocketAddress(registryUrl.getHost(), registryUrl.getPort()), 100)
                .startup(new ZooKeeperServer(dataDir, dataDir, 2000));

        ServiceConfig<IFamilyUserFacade> serviceConfig = new ServiceConfig<>();
        serviceConfig.setApplication(new ApplicationConfig("family_user_stand_in"));
        serviceConfig.setRegistry(new RegistryConfig(registryAddress));
        serviceConfig.setProtocol(new ProtocolConfig("dubbo"));
        serviceConfig.setGroup("test");
        serviceConfig.setInterface(IFamilyUserFacade.class);
        serviceConfig.setRef(new FamilyUserFacade());
        serviceConfig.export();
        System.out.println("family-user stand-in exported at " + registryAddress);
    }
}
