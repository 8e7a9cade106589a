/*
 * Selects what is inside a container: folders, rule folders, KCs, communities, process model
 * folders, processes, process models or applications. The constructors choose the type from a
 * numeric type id or from a dictionary or record value, and throw on unsupported types. The
 * dictionary constructor also builds an optional ContentFilter. performSelection brackets the work
 * with FeatureContext begin and end calls. For container, process model folder, process and
 * process model types it only appends a transform to the SelectTransform. For an application it
 * looks the application up through the context's ApplicationService and adds a ref for each listed
 * object straight into the reference set.
 */
package com.torneno.object.selector;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.exceptions.AppianException;
import com.torneno.object.SelectTransform;
import com.torneno.object.ref.ContentRef;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.content.ContentFilter;
import com.torneno.tempo.util.FeatureContext;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.refs.DatatypeRefImpl;
import com.torneno.type.refs.FeedRefImpl;
import com.torneno.type.refs.GroupRefImpl;
import com.torneno.type.refs.GroupTypeRefImpl;
import com.torneno.type.refs.PortalPageRefImpl;
import com.torneno.type.refs.ProcessModelFolderRefImpl;
import com.torneno.type.refs.ProcessModelRefImpl;
import com.torneno.type.refs.ProcessRefImpl;
import com.torneno.type.refs.RecordTypeRefImpl;
import com.torneno.type.refs.Ref;
import com.torneno.type.refs.XmlSiteRefAdapter;
import com.torneno.type.refs.XmlUiContainerRefAdapter;
import com.torneno.type.refs.XmlWebApiRefAdapter;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Set;
import java.util.SortedSet;

import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

public class SelectContents extends Select {
    private static final Class LOG_CLASS = SelectContents.class;
    private static final Logger LOG = Logger.getLogger(LOG_CLASS);

    /**
     * Set by the constructors; it decides which branch of performSelectionInner runs.
     */
    private Type type;
    private Long id;
    private String uuid;
    /**
     * Null means no filter criteria were given; selection then falls back to ContentFilter.ALL.
     */
    private ContentFilter contentFilter;
    /**
     * Only the dictionary constructor sets this. Null is treated as 0 at selection time.
     */
    private Integer modifiers;

    /**
     * Takes an id. The application test comes first, then the container set through Type.getType,
     * then process model folder, process and process model. Any other type id throws.
     */
    public SelectContents(Long appianType, Long id) {
        if (AppianTypeLong.APPLICATION.equals(appianType)) {
            this.type = Type.APPLICATION;
            this.id = id;
        } else if (contentContainerTypes.contains(Type.getType(appianType))) {
            this.type = Type.getType(appianType);
            this.id = id;
        } else if (Type.PROCESS_MODEL_FOLDER.getTypeId().equals(appianType)) {
            this.type = Type.PROCESS_MODEL_FOLDER;
            this.id = id;
        } else if (AppianTypeLong.PROCESS.equals(appianType)) {
            this.type = Type.PROCESS;
            this.id = id;
        } else if (AppianTypeLong.PROCESS_MODEL.equals(appianType)) {
            this.type = Type.PROCESS_MODEL;
            this.id = id;
        } else {
            throw new AppianObjectRuntimeException("Invalid type for SelectContents (" + appianType + ")");
        }
    }
    /**
     * Takes a uuid. Accepts application, container and process model types; any other type id,
     * process and process model folder included, throws.
     */
    public SelectContents(Long appianType, String uuid) {
        if (AppianTypeLong.APPLICATION.equals(appianType)) {
            this.type = Type.APPLICATION;
            this.uuid = uuid;
        } else if (contentContainerTypes.contains(Type.getType(appianType))) {
            this.type = Type.getType(appianType);
            this.uuid = uuid;
        } else if (Type.PROCESS_MODEL.getTypeId().equals(appianType)) {
            this.type = Type.PROCESS_MODEL;
            this.uuid = uuid;
        } else {
            throw new AppianObjectRuntimeException("Invalid type for SelectContents (" + appianType + ")");
        }
    }
    /**
     * For a process, only the id is kept and the uuid is stored as null. A process model folder
     * type id throws here.
     */
    public SelectContents(Long appianType, Long id, String uuid) {
        if (AppianTypeLong.APPLICATION.equals(appianType)) {
            this.type = Type.APPLICATION;
            this.id = id;
            this.uuid = uuid;
        } else if (contentContainerTypes.contains(Type.getType(appianType))) {
            this.type = Type.getType(appianType);
            this.id = id;
            this.uuid = uuid;
        } else if (Type.PROCESS_MODEL.getTypeId().equals(appianType)) {
            this.type = Type.PROCESS_MODEL;
            this.id = id;
            this.uuid = uuid;
        } else if (AppianTypeLong.PROCESS.equals(appianType)) {
            this.type = Type.PROCESS;
            this.id = id;
            this.uuid = null;
        } else {
            throw new AppianObjectRuntimeException("Invalid type for SelectContents (" + appianType + ")");
        }
    }
    /**
     * The record's "id" field must hold an Integer Value. The type of that id value, not the
     * record's type, picks the container type, and only container types are accepted.
     */
    public SelectContents(Value value) {
        if (Type.DICTIONARY.equals(value.getType()) || value.getType().isRecordType()) {
            FieldAddressable fa = (FieldAddressable) value.getValue();

            Value id = (Value)fa.getValue("id");
            // A missing or null id field fails here with a runtime exception before any filter
            // field is read.
            this.id = (long) ((Integer) id.getValue()).intValue();
            this.type = id.getType();

            if (!contentContainerTypes.contains(type)) {
                throw new IllegalArgumentException("Unsupported value: " + value);
            }

            Integer typemask = null;
            Integer subtype = null;
            Integer root = null;
            Integer accessLevel = null;
            Integer parent = null;
            String name = null;
            String description = null;
            String extension[] = null;

            // Tracks whether any filter criterion was supplied. Without one, the filter is
            // discarded at the end so selection uses ContentFilter.ALL.
            boolean set = false;

            // Each optional field is read in its own try. A missing field or a wrong type is
            // swallowed and leaves that criterion unset.
            try {
                 typemask = (Integer) fa.getValue("typemask").getValue();
            } catch (Exception e) {
                // nothing
            }

            // A missing typemask falls back to 255 for building the filter, but it does not count
            // as a supplied criterion.
            if (typemask == null) {
                typemask = 255;
            } else {
                set = true;
            }

            // The filter must exist before the setters below apply subtype, root, access level,
            // parent, name, description and extension.
            contentFilter = new ContentFilter(typemask);

            try {
                subtype = (Integer) fa.getValue("subtype").getValue();
                if (subtype != null) {
                    contentFilter.setSubtype(subtype);
                    set = true;
                }
            } catch (Exception e) {
                // nothing
            }
            try {
                root = (Integer) fa.getValue("root").getValue();
                if (root != null) {
                    contentFilter.setRoot(root.longValue());
                    set = true;
                }
            } catch (Exception e) {
                // nothing
            }
            try {
                accessLevel = (Integer) fa.getValue("accessLevel").getValue();
                if (accessLevel != null) {
                    contentFilter.setAccessLevel(accessLevel);
                    set = true;
                }
            } catch (Exception e) {
                // nothing
            }
            try {
                parent = (Integer) fa.getValue("parent").getValue();
                if (parent != null) {
                    contentFilter.setParent(parent.longValue());
                    set = true;
                }
            } catch (Exception e) {
                // nothing
            }
            try {
                name = (String) fa.getValue("name").getValue();
                if (name != null) {
                    contentFilter.setName(name);
                    set = true;
                }
            } catch (Exception e) {
                // nothing
            }

            try {
                description = (String) fa.getValue("description").getValue();
                if (description != null) {
                    contentFilter.setDescription(description);
                    set = true;
                }
            } catch (Exception e) {
                // nothing
            }

            try {
                extension = (String[]) fa.getValue("extension").getValue();
                if (extension != null) {
                    contentFilter.setExtension(extension);
                    set = true;
                }
            } catch (Exception e) {
                // nothing
            }

            // Modifiers do not mark the filter as set, and they are kept even when the filter is
            // discarded.
            try {
                modifiers = (Integer) fa.getValue("modifiers").getValue();
            } catch (Exception e) {
                // nothing
            }

            // For example, a dictionary with only "id" and "modifiers" ends with a null filter and
            // the modifiers kept.
            if (!set) {
                contentFilter = null;
            }
            return;
        }
        throw new IllegalArgumentException("Unsupported value: " + value);
    }

    @Override
    public void performSelection(SelectTransform selectTransform) {
        // endMethod sits in finally, so the feature context is closed even when selection throws.
        FeatureContext.beginMethod(this.getClass(), "performSelection");
        try {
            performSelectionInner(selectTransform);
        } finally {
            FeatureContext.endMethod();
        }

    }

    /**
     * Used by both the constructors and performSelectionInner to decide whether a type is a
     * container.
     */
    private static final ImmutableSet contentContainerTypes = ImmutableSet.of(
            Type.FOLDER,
            Type.RULE_FOLDER,
            Type.KC,
            Type.COMMUNITY);

    private void performSelectionInner(SelectTransform selectTransform) {
        SelectContext selectContext = selectTransform.getSelectContext();

        SortedSet<Ref<?, ?>> references = selectTransform.getReferences();
        // Containers are not read here. A TransformContentsChildren built from the type id, id and
        // uuid is queued to do the lookup later.
        if (contentContainerTypes.contains(type)) {
            ContentFilter contentFilter = this.contentFilter;
            if (contentFilter == null) {
                contentFilter = ContentFilter.ALL;
            }
            Integer modifiers = this.modifiers;
            if (modifiers == null) {
                modifiers = 0;
            }

            TransformContentsChildren transformContentChildren = new TransformContentsChildren(type,
                    new ContentRef(type.getTypeId(), id, uuid), contentFilter, modifiers);
            selectTransform.getTransforms().add(transformContentChildren);
            return;
        }
       // Process model folders are resolved later through a "contents" TransformByType.
       if (Type.PROCESS_MODEL_FOLDER.equals(type)) {
            selectTransform.getTransforms().add(new TransformByType("contents", type, new ProcessModelFolderRefImpl(id, uuid)));
           return;
        }
        if (Type.PROCESS.equals(type)) {
            TransformByType transformByType = new TransformByType("contents", type, new ProcessRefImpl(id));
            selectTransform.getTransforms().add(transformByType);
            return;
        }
        // Unlike the process and folder branches, this transform has its design flag cleared and
        // its exec flag set.
        if (Type.PROCESS_MODEL.equals(type)) {
            TransformByType transformByType = new TransformByType("contents", type, new ProcessModelRefImpl(id, uuid));
            transformByType.setDesign(false);
            transformByType.setExec(true);
            selectTransform.getTransforms().add(transformByType);
            return;
        }

        // The application is fetched by id if present, otherwise by uuid. With neither, nothing is
        // added.
        if (Type.APPLICATION.equals(type)) {
            ApplicationService applicationService = selectContext.findServiceMatch(ApplicationService.class);
            Application application;
            try {
                if (id != null) {
                    application = applicationService.getApplication(id);
                } else if (uuid != null) {
                    application = applicationService.getApplicationByUuid(uuid);
                } else {
                    LOG.debug("Neither id nor uuid for application contents");
                    return;
                }
            } catch (AppianException | ApplicationNotFoundException e) {
                // skip this application without failing the rest of the selection
                LOG.debug("Could not retrieve application contents", e);
                return;
            }
            // From here every listed object becomes a ref with no id, added straight to the sorted
            // set, so refs that RefComparator rates equal are stored once.
            Set<String> uuids = application.getObjectsByType(com.torneno.ix.Type.PROCESS_MODEL);
            if (uuids.size() > 0) {
                for (String uuid : uuids) {
                    references.add(new ProcessModelRefImpl((Long) null, uuid));
                }
            }
            // Datatypes are listed by QName, and the QName's string form is what the ref stores.
            Set<QName> qNames = application.getObjectsByType(com.torneno.ix.Type.DATATYPE);
            if (qNames.size() > 0) {
                for (QName qName : qNames) {
                    references.add(new DatatypeRefImpl((Long) null, qName.toString()));
                }
            }
           uuids = application.getObjectsByType(com.torneno.ix.Type.PROCESS_MODEL_FOLDER);
           if (uuids.size() > 0) {
                for (String uuid : uuids) {
                    references.add(new ProcessModelFolderRefImpl((Long) null, uuid));
                }
           }
            uuids = application.getObjectsByType(com.torneno.ix.Type.GROUP);
            if (uuids.size() > 0) {
                for (String uuid : uuids) {
                    references.add(new GroupRefImpl((Long) null, uuid));
                }
            }
            // Handle Group Types
            uuids = application.getObjectsByType(com.torneno.ix.Type.GROUP_TYPE);
            if (uuids.size() > 0) {
                for (String uuid : uuids) {
                    references.add(new GroupTypeRefImpl((Long) null, uuid));
                }
            }

            Set<String> uiContainerUuids = application.getObjectsByType(com.torneno.ix.Type.TEMPO_REPORT);
            Set<String> taskReportuuids = application.getObjectsByType(com.torneno.ix.Type.TASK_REPORT);
            // The union is a view over both sets, so a uuid listed as both report types still
            // yields one ref.
            Set<String> unionOfUuids = Sets.union(uiContainerUuids,taskReportuuids);
            for (String uuid : unionOfUuids) {
                references.add(new XmlUiContainerRefAdapter.UiContainerRefImpl(uuid));
            }

            uuids = application.getObjectsByType(com.torneno.ix.Type.WEB_API);
            for (String uuid : uuids) {
                references.add(new XmlWebApiRefAdapter.WebApiRefImpl(uuid));
            }

            uuids = application.getObjectsByType(com.torneno.ix.Type.RECORD_TYPE);
            for (String uuid : uuids) {
                references.add(new RecordTypeRefImpl(uuid));
            }

            uuids = application.getObjectsByType(com.torneno.ix.Type.TEMPO_FEED);
            for (String uuid : uuids) {
                references.add(new FeedRefImpl(uuid));
            }

            uuids = application.getObjectsByType(com.torneno.ix.Type.SITE);
            for (String uuid : uuids) {
                references.add(new XmlSiteRefAdapter.SiteRefImpl(uuid));
            }

            // Content, nested application and data store uuids all become ContentRef, so within
            // the set they share one class for ordering.
            uuids = application.getObjectsByType(com.torneno.ix.Type.CONTENT);
            for (String uuid : uuids) {
                references.add(new ContentRef(null, uuid));
            }

            uuids = application.getObjectsByType(com.torneno.ix.Type.APPLICATION);
            for (String uuid : uuids) {
                references.add(new ContentRef(null, uuid));
            }

            uuids = application.getObjectsByType(com.torneno.ix.Type.DATA_STORE);
            for (String uuid : uuids) {
                references.add(new ContentRef(null, uuid));
            }

            uuids = application.getObjectsByType(com.torneno.ix.Type.PORTAL_PAGE);
            for (String uuid : uuids) {
                references.add(new PortalPageRefImpl(uuid));
            }

        }
        else {
            // Reached only for a type that none of the branches above handles.
            throw new AppianObjectRuntimeException("Invalid type " + type);
        }
    }


}
