/*
 * Checks the permission-file helper on the org-structure fixture reloaded before each test: the
 * org ids of a user's file, its admin-org entries, and the mapping between files and users.
 */
package kd.hr.hrcs.bussiness.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Runner;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PermFilesServiceHelperTest {

    @BeforeEach
    void load() throws IOException {
        Runner.load(JSON.parseObject(Files.readString(Path.of("../examples/orgstruct.json"))));
    }

    @Test
    void orgsOfAnEnabledPermissionFileWithSubtrees() {
        // With true the list is 103 then 101; with false, 102 follows, and 1002 and 1003 get empty
        // lists either way.
        assertEquals(List.of(103L, 101L), PermFilesServiceHelper.getOrgListFromPermFiles(1001L, true));
        assertEquals(List.of(103L, 101L, 102L), PermFilesServiceHelper.getOrgListFromPermFiles(1001L, false));
        assertEquals(List.of(), PermFilesServiceHelper.getOrgListFromPermFiles(1002L, true));
        assertEquals(List.of(), PermFilesServiceHelper.getOrgListFromPermFiles(1003L, true));
    }

    @Test
    void entriesFilesAndUsers() {
        List<Object> byFile = Arrays.stream(PermFilesServiceHelper.getPermAdminorgEntrysByPermfileId(700L))
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(List.of(710L, 711L), byFile);
        assertEquals(1, PermFilesServiceHelper.getPermAdminorgEntrysByUserId(1002L).length);
        assertEquals("1", PermFilesServiceHelper.getPermFileByUserId(1001L).getString("enable"));
        assertEquals(1002L, PermFilesServiceHelper.getUserIdByPermFile(701L));
        // An unknown file id gives null rather than 0.
        assertEquals(null, PermFilesServiceHelper.getUserIdByPermFile(799L));
        assertEquals(List.of(1001L, 1002L), PermFilesServiceHelper.getUserIdListByPermFile(List.of(700L, 701L)));
    }
}
