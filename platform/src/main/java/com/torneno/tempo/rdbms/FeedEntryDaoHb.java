package com.torneno.tempo.rdbms;

import com.torneno.rdbms.hb.DaoContext;
import com.torneno.rdbms.hb.GenericDaoHbImpl;

import java.util.List;
import java.util.Set;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Stores feed entries in the program's database.
 */
public class FeedEntryDaoHb extends GenericDaoHbImpl<EventFeedEntry, Long> implements FeedEntryDao {
  public FeedEntryDaoHb(DaoContext daoContext) {
    super(daoContext);
  }

  /**
   * The entries of the feeds, the newest first.
   */
  public List<EventFeedEntry> getEntries(Set<Long> feedIds) {
    return getListByCriteria(DetachedCriteria.forEntityName(getEntityName()).add(Restrictions.in("feedId", feedIds))
        .addOrder(Order.desc("id")));
  }
}
