// Stand-in for the SDK class of this name, written from this project's callers.
package com.amazonaws.services.dynamodbv2.model;

/**
 * Unlike the SDK class, equals and hashCode fall back to Object identity here.
 */
public class GlobalSecondaryIndexUpdate {
    private CreateGlobalSecondaryIndexAction mCreate;
    private UpdateGlobalSecondaryIndexAction mUpdate;
    private DeleteGlobalSecondaryIndexAction mDelete;

    public CreateGlobalSecondaryIndexAction getCreate() { return mCreate; }
    public void setCreate(CreateGlobalSecondaryIndexAction create) { mCreate = create; }
    public GlobalSecondaryIndexUpdate withCreate(CreateGlobalSecondaryIndexAction create) { mCreate = create; return this; }

    public UpdateGlobalSecondaryIndexAction getUpdate() { return mUpdate; }
    public void setUpdate(UpdateGlobalSecondaryIndexAction update) { mUpdate = update; }
    public GlobalSecondaryIndexUpdate withUpdate(UpdateGlobalSecondaryIndexAction update) { mUpdate = update; return this; }

    public DeleteGlobalSecondaryIndexAction getDelete() { return mDelete; }
    public void setDelete(DeleteGlobalSecondaryIndexAction delete) { mDelete = delete; }
    public GlobalSecondaryIndexUpdate withDelete(DeleteGlobalSecondaryIndexAction delete) { mDelete = delete; return this; }
}
