package com.ralsario.filePicker;

public final class R {
	private R() {}
}
