/*
 * Fetches the departments of one country, with the language taken from the device through
 * MobileUtils rather than from the caller. Arguments are sent in the order configurationId,
 * country, language, and null values are omitted. getDepartments maps each parsed item of
 * "departments" to a Department holding the id and the label.
 */
package com.m123.chat.android.library.http;

import com.m123.chat.android.library.bean.Department;
import com.m123.chat.android.library.http.core.Request;
import com.m123.chat.android.library.http.saxHandler.SaxHandler;
import com.m123.chat.android.library.http.saxHandler.SaxValuesHandler;
import com.m123.chat.android.library.utils.MobileUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Gets the departments of a country, labelled in the language of the device.
 */
public class GetDepartments extends Request {
	private final static String HTTP_FUNCTION = "department/list";
	/**
	 * The constructor name "departments" matches the key used in getDepartments; both must change
	 * together.
	 */
	private final SaxValuesHandler saxHandler = new SaxValuesHandler("departments");

	public GetDepartments(String configurationId, String country) {
		super(null, HTTP_FUNCTION, configurationId);
		addArguments("country", country);
		// The language is read when the request is built, not when it is sent.
		addArguments("language", MobileUtils.getLanguage());
	}

	@Override
	protected SaxHandler getSaxHandler() {
		return this.saxHandler;
	}

	public ArrayList<Department> getDepartments() {
		ArrayList<Department> departments = new ArrayList<Department>();
		for (HashMap<String, String> item : saxHandler.getItems("departments")) {
			Department department = new Department();
			// The id stays a string, exactly as it appears in the reply.
			department.setId(item.get("departmentId"));
			department.setLabel(item.get("label"));
			departments.add(department);
		}
		return departments;
	}
}
