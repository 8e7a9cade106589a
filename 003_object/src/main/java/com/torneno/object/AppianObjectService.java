package com.torneno.object;

import com.torneno.common.query.Criteria;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectContext;

/**
 * A service that is capable of selecting a type that is both idable and datable. This could
 * involve reference to other systems in order to obtain the desired parameters specified by
 * {@link #select(Criteria, Select...)}.
 */
public interface AppianObjectService {

  /**
   * Return a configured facade that can be used to extract object information from the passed
   * {@link Select} implementations.
   *
   * @return an {@link AppianObjectSelection} facade
   */
  AppianObjectSelection select(Select... selector);

  /**
   * Return a configured facade that can be used to extract object information from the passed
   * {@link Select} implementations.
   *
   * @return an {@link AppianObjectSelection} facade
   */
  AppianObjectSelection select(Criteria criteria, Select... selector);

  /**
   * A deprecated implementation of {@link AppianObjectService}.
   */
  @Deprecated
  static class AppianObjectServiceImpl implements AppianObjectService {

    private final SelectContext selectContext;
    private final Criteria criteria;

    /**
     * With no criteria, selections made by this service are not filtered by any criteria.
     */
    public AppianObjectServiceImpl(SelectContext context) {
      this(null, context);
    }

    public AppianObjectServiceImpl(Criteria criteria, SelectContext context) {
      this.selectContext = context;
      this.criteria = criteria;
    }

    /**
     * Return the result of a select Union operation on the <code>selector</code>
     *
     * @param selector to select against
     * @return {@link AppianObjectSelection} results of the <code>selector</code>
     */
    @Override
    public AppianObjectSelection select(Select... selector) {
      // Both branches give the same result when criteria is null, because the single-context
      // constructor passes null criteria.
      AppianObjectSelection selection = (criteria != null ? new AppianObjectSelectionSelectorImpl(criteria, selectContext, selector) : new AppianObjectSelectionSelectorImpl(selectContext, selector));

      return selection;
    }

    @Override
    public AppianObjectSelection select(Criteria criteria, Select... selector) {
      // Always throws; criteria can only reach this implementation through its constructor.
      throw new UnsupportedOperationException("Not supported for this implementation of Appian Object Service");
    }
  }
}
