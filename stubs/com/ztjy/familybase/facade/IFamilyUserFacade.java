// Stand-in for the remote family-user service, which can't be had here: only the method DubboClient.main calls.
package com.ztjy.familybase.facade;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IFamilyUserFacade {

    List<Map<String, String>> batchFamilyUserDetail(Set<String> userIds);
}
