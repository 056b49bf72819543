/*
 * Checks that orderPositionsForSave puts positions whose reports-to id is null or blank ahead of
 * the rest, keeping the given order within each group.
 */
package au.com.priritra.bamboo.model.api.inbound;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The position import saves the positions that report to no one first, so the others find them.
 */
public class PositionApiRequestTest {

	private static PositionApiRequest.PositionApi position(String externalId, String reportsTo) {
		PositionApiRequest.PositionApi position = new PositionApiRequest.PositionApi();
		position.setExternalId(externalId);
		position.setReportsToExternalId(reportsTo);
		return position;
	}

	@Test
	public void topLevelPositionsComeFirstInTheirOrder() {
		List<PositionApiRequest.PositionApi> incoming = new ArrayList<PositionApiRequest.PositionApi>(Arrays.asList(
				position("A", "X"), position("B", null), position("C", "B"), position("D", " ")));

		List<PositionApiRequest.PositionApi> ordered = PositionApiRequest.PositionApi.orderPositionsForSave(incoming);

		List<String> ids = new ArrayList<String>();
		for (PositionApiRequest.PositionApi position : ordered) {
			ids.add(position.getExternalId());
		}
		// B (null) and D (one space) lead. A follows even though its X is not in the list, then C,
		// which reports to B.
		assertEquals(Arrays.asList("B", "D", "A", "C"), ids);
	}
}
