<%-- The image of a workflow definition without <image> (WfDefinition.getImage): the blank placeholder. --%><jsp:forward page="/images/flow.gif" />
