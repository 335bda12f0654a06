void imageprocessing_placeholder(void) {}
