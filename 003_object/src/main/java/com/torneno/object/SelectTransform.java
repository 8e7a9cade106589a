/*
 * Value holder pairing a select context with the sorted references to load and the transforms to
 * apply to the results; its toString prints the references and the transforms as comma-separated
 * lists.
 */
package com.torneno.object;

import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectContext;
import com.torneno.object.selector.Transform;
import com.torneno.type.refs.Ref;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

 public class SelectTransform {

 	final SelectContext selectContext;
 	// The references, if any, to load
 	final SortedSet<Ref<?, ?>> references;

 	// Any transformations to apply on the resultset
 	final List<Transform> transforms;
 	public SelectTransform(SelectContext selectContext, SortedSet<Ref<?, ?>> references) {
 		// The two-argument form supplies an empty mutable transform list, so objects built this
 		// way never return null from getTransforms.
 		this(selectContext, references,new ArrayList<Transform>());
 	}

 	public SelectTransform(SelectContext selectContext, SortedSet<Ref<?, ?>> references, List<Transform> transforms) {
 		this.selectContext = selectContext;
 		this.references = references;
 		// The set and the list are stored as given rather than copied, so later changes made by
 		// the caller show through the getters.
 		this.transforms = transforms;
 	}
 	public SortedSet<Ref<?, ?>> getReferences() {
 		return references;
 	}
 	public List<Transform> getTransforms() {
 		return transforms;
 	}
     public SelectContext getSelectContext() {
 		return selectContext;
 	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[SelectTransform references=");
		boolean comma = false;
		for (Ref<?,?> ref : references) {
			if (comma) {
				sb.append(", ");
			} else {
				comma = true;
			}
			sb.append(ref);
		}
		sb.append(", transforms=");
		// Reset so the transforms list starts without a leading separator.
		comma=false;
		for (Select select : transforms) {
			if (comma) {
				sb.append(", ");
			} else {
				comma = true;
			}
			sb.append(select);
		}
		sb.append(']');
		return sb.toString();
	}
 	
 }
