package ZalroRio;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds two lists of column information and hands out copies of them.
 */
class ColumnListPair
{
	/**
	 * The first list of columns; may be null.
	 */
	private List<ColumnInfo> firstList;

	/**
	 * The second list of columns.
	 */
	private List<ColumnInfo> secondList;

	/**
	 * The constructor
	 */
	public ColumnListPair(List<ColumnInfo> firstList, List<ColumnInfo> secondList)
	{
		// Both lists are stored as given, not copied, so later changes by the caller show through
		// here.
		this.firstList = firstList;
		this.secondList = secondList;
	}

	/**
	 * Returns a new list with the same elements, or null when the first list is null.
	 */
	public List<ColumnInfo> getFirstList()
	{
		if(firstList != null)
		{
			List<ColumnInfo> clone = new ArrayList<ColumnInfo>();
			for(ColumnInfo ci : firstList)
			{
				clone.add(ci);
			}

			return clone;
		}
		return null;
	}

	/**
	 * The second list must not be null, since it has no null check.
	 */
	public List<ColumnInfo> getSecondList()
	{
		List<ColumnInfo> clone = new ArrayList<ColumnInfo>();
		for(ColumnInfo ci : secondList)
		{
			clone.add(ci);
		}

		return clone;
	}

	public void addToSecondList(ColumnInfo ci)
	{
		secondList.add(ci);
	}

}
