// Stand-in for the Kingdee Cosmic class kd.bos.entity.validate.AbstractValidator.
package kd.bos.entity.validate;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities;
    private final List<Map.Entry<ExtendedDataEntity, String>> errors = new ArrayList<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new AbstractMap.SimpleEntry<>(dataEntity, message));
    }
}
