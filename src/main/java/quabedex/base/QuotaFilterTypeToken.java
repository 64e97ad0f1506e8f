/*
 * Keeps the generic element type in an anonymous TypeToken subclass so Gson can build QuotaFilter
 * lists; the constructor argument is ignored.
 */
package quabedex.base;

import java.lang.reflect.Type;
import java.util.List;

import com.google.gson.reflect.TypeToken;

import quabedex.base.json.model.QuotaFilter;

/**
 * The type List&lt;QuotaFilter&gt; for reading quotafilter.json.
 */
class QuotaFilterTypeToken
{
	QuotaFilterTypeToken(Object owner)
	{
	}

	Type getType()
	{
		return new TypeToken<List<QuotaFilter>>()
		{
		}.getType();
	}
}
