package kd.hr.hrcs.bussiness.service.perm;

/**
 * The field list of the field choice pages: the fields of an entity as FieldPageCustomQueryService
 * flattens them.
 */
public class ChoiceFieldPageCustomQueryService extends FieldPageCustomQueryService {
}
