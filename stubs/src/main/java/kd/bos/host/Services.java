// Host stand-in: the services of the other hosted apps that the project calls by app, service and
// method name, replaced by small working versions over the store; a service named by the full
// name of a class on the class path (a project class) is that class, called by reflection, and so
// is the project class implementing a service of the project's own app named by its interface; an
// unknown service or method fails as the host's service calls do (KDBizException).
package kd.bos.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class Services {

    private static final Map<String, Function<Object[], Object>> REPLACEMENTS = Map.of(
            "hrpi.IHRPIPersonService.getPersonModelIdByUserId", args -> personOfUser(id(args[0])),
            "hrpi.IHRPIPersonService.listPersonOrgIds", args -> personOrgIds(id(args[0])),
            "hrpi.IHRPIPersonService.listEmpposorgrels", args -> empPosOrgRels(id(args[0])),
            "hrpi.IHRPIEmployeeService.getEmpentrel", args -> empEntRel(id(args[0])),
            "haos.IHAOSStructProjectService.batchQueryStructProConfig", args -> structProConfigs(cast(args[0])),
            "haos.IHAOSBatchAdminOrgStructQueryService.adminOrgStructQuery", args -> adminOrgStructs(cast(args[0])));

    private Services() {
    }

    public static Object invoke(String app, String service, String method, Object... args) {
        Function<Object[], Object> replacement = REPLACEMENTS.get(app + "." + service + "." + method);
        if (replacement != null) {
            return replacement.apply(args);
        }
        try {
            Class<?> type = Class.forName(IMPLEMENTATIONS.getOrDefault(app + "." + service, service));
            for (Method candidate : type.getMethods()) {
                if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                    Object target = Modifier.isStatic(candidate.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
                    return candidate.invoke(target, args);
                }
            }
        } catch (ClassNotFoundException e) {
            throw new KDBizException("No service " + app + "." + service);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        throw new KDBizException("No method " + method + " in service " + app + "." + service);
    }

    private static Long id(Object value) {
        return ((Number) value).longValue();
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object value) {
        return (T) value;
    }

    /** {success, data: {person}} for the person of a user (hrpi_personuserrel: user, person). */
    private static Map<String, Object> personOfUser(Long userId) {
        List<DynamicObject> rows = Store.query("hrpi_personuserrel", new QFilter("user", "=", userId));
        Map<String, Object> result = new HashMap<>();
        result.put("success", !rows.isEmpty());
        if (!rows.isEmpty()) {
            result.put("data", Map.of("person", rows.get(0).getLong("person")));
        }
        return result;
    }

    /** The distinct admin orgs of a person's position relations (hrpi_empposorgrel). */
    private static List<Long> personOrgIds(Long personId) {
        List<Long> orgIds = new ArrayList<>();
        for (Map<String, Object> rel : empPosOrgRels(personId)) {
            if (!orgIds.contains(rel.get("adminorg_id"))) {
                orgIds.add((Long) rel.get("adminorg_id"));
            }
        }
        return orgIds;
    }

    /** A person's position relations (hrpi_empposorgrel: person, company, adminorg, isprimary). */
    private static List<Map<String, Object>> empPosOrgRels(Long personId) {
        List<Map<String, Object>> rels = new ArrayList<>();
        for (DynamicObject row : Store.query("hrpi_empposorgrel", new QFilter("person", "=", personId))) {
            Map<String, Object> rel = new HashMap<>();
            rel.put("id", row.getLong("id"));
            rel.put("person_id", row.getLong("person"));
            rel.put("company_id", row.getLong("company"));
            rel.put("adminorg_id", row.getLong("adminorg"));
            rel.put("isprimary", row.getBoolean("isprimary"));
            rels.add(rel);
        }
        return rels;
    }

    /** The entry relation of an employee (hrpi_empentrel, by employee) as field name to value, or empty. */
    private static Map<String, Object> empEntRel(Long employeeId) {
        Map<String, Object> rel = new HashMap<>();
        for (DynamicObject row : Store.query("hrpi_empentrel", new QFilter("employee", "=", employeeId))) {
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                rel.put(property.getName(), Values.plain(row.get(property)));
            }
            break;
        }
        return rel;
    }

    /**
     * Per entity number and each of its "propkey" values, {entitytype, propkey, structproject:
     * [{id}]} from haos_structproconfig (entitytype, propkey, structproject).
     */
    private static List<Map<String, Object>> structProConfigs(Map<String, Map<String, Object>> param) {
        List<Map<String, Object>> configs = new ArrayList<>();
        param.forEach((entity, props) -> {
            for (Object propKey : (List<?>) props.get("propkey")) {
                List<Map<String, Object>> projects = new ArrayList<>();
                for (DynamicObject row : Store.query("haos_structproconfig", new QFilter("entitytype", "=", entity),
                        new QFilter("propkey", "=", propKey))) {
                    projects.add(Map.of("id", row.getLong("structproject")));
                }
                Map<String, Object> config = new HashMap<>();
                config.put("entitytype", entity);
                config.put("propkey", propKey);
                config.put("structproject", projects);
                configs.add(config);
            }
        });
        return configs;
    }

    /** Admin org id (as text) to {id, longnumber} of its current structure version (haos_adminorgstruct). */
    private static Map<String, Map<String, Object>> adminOrgStructs(List<Long> orgIds) {
        Map<String, Map<String, Object>> structs = new LinkedHashMap<>();
        for (DynamicObject row : Queries.query("haos_adminorgstruct", "adminorg.id as adminorg,longnumber",
                new QFilter[] {new QFilter("adminorg", "in", orgIds), new QFilter("iscurrentversion", "=", true)}, null, -1)) {
            Map<String, Object> struct = new HashMap<>();
            struct.put("id", row.getLong("adminorg"));
            struct.put("longnumber", row.getString("longnumber"));
            structs.put(String.valueOf(row.getLong("adminorg")), struct);
        }
        return structs;
    }

    /** The project classes that implement services of its own app named by their interface's name. */
    private static final Map<String, String> IMPLEMENTATIONS = Map.of(
            "hrcs.IHRCSEContractService", "kd.hr.hrcs.bussiness.service.econtract.EContractService",
            "hrcs.IHRCSKeywordMappingService", "kd.hr.hrcs.bussiness.service.econtract.HRCSKeywordMappingServiceImpl",
            "hrcs.IHRCSMsgService", "kd.hr.hrcs.bussiness.service.msgcenter.HRCSMsgService");
}
