package ZalroRio;

import java.util.Iterator;

abstract class TransformingIterator<OUT_T, IN_T> implements Iterator<OUT_T>
{
    private Iterator m_sourceIterator = null;
    protected boolean m_isReadOnly = false;

    public TransformingIterator(Iterator p_source, boolean p_isReadOnly)
    {
        m_sourceIterator = p_source;
        m_isReadOnly = p_isReadOnly;
    }

    protected abstract OUT_T transform(IN_T p_currentSourceValue);

    protected final OUT_T transformValue(IN_T p_value)
    {
        return (p_value == null) ? null : transform(p_value);
    }

    public boolean hasNext()
    {
        return m_sourceIterator.hasNext();
    }

    public OUT_T next()
    {
        return transformValue((IN_T) m_sourceIterator.next());
    }

    public void remove()
    {
        if (m_isReadOnly)
            throw new UnsupportedOperationException(
                    "Operation prohibited: collection is read-only.");
        else
            m_sourceIterator.remove();
    }
}
