/*
 * Serves the north-bound device API: it looks up devices (Terminal) and products (ResourceSpec),
 * registers, updates and deletes devices, lists their command and event history, and creates or
 * removes push subscriptions. Most read paths resolve a device by its numeric resource id, load
 * its product spec, turn the spec's characteristic uses into Characteristic rows through
 * getCharacteristic, and split the spec's message specs into down-going commands and up-going
 * events by their type text. Subscription entry points validate the request, call checkSubscribe
 * to delete any identical subscription, and then hand off to the HTTP or Kafka HandleSubscribe
 * bean by upper-cased type. The two native list queries build SQL plus a map of named parameters,
 * and count and setParameters must receive that same map so that the total and the page bind
 * alike. Apart from injected services and two login settings, the class keeps no state between
 * calls.
 */
package com.ai.bss.terminal.northinterface.service.impl;

import com.ai.abc.exception.BaseException;
import com.ai.abc.util.PerformanceTrace;
import com.ai.abc.util.datatype.TimestampUtils;
import com.ai.bss.business.interaction.model.BusinessInteractionItem;
import com.ai.bss.business.spec.model.BusinessSpecCharacteristicUse;
import com.ai.bss.characteristic.spec.model.CharacteristicSpec;
import com.ai.bss.characteristic.spec.model.CharacteristicSpecValue;
import com.ai.bss.characteristic.spec.service.CharacteristicSpecService;
import com.ai.bss.characteristic.spec.service.CharacteristicSpecValueService;
import com.ai.bss.infrastructure.constant.ExceptionMsgConsts;
import com.ai.bss.infrastructure.protocol.PageInfo;
import com.ai.bss.infrastructure.util.CheckParamsUtils;
import com.ai.bss.infrastructure.util.CommonUtils;
import com.ai.bss.infrastructure.util.HttpServiceUtil;
import com.ai.bss.infrastructure.util.RedisSeqUtils;
import com.ai.bss.resource.spec.model.ResourceSpec;
import com.ai.bss.resource.spec.service.ResourceSpecService;
import com.ai.bss.terminal.command.dto.MsgDto;
import com.ai.bss.terminal.command.model.TerminalCommand;
import com.ai.bss.terminal.command.service.TerminalCommandService;
import com.ai.bss.terminal.constant.TerminalConsts;
import com.ai.bss.terminal.dto.TerminalDto;
import com.ai.bss.terminal.event.model.APISubscriber;
import com.ai.bss.terminal.event.model.TerminalDataPoint;
import com.ai.bss.terminal.event.model.TerminalEvent;
import com.ai.bss.terminal.event.repository.APISubscriberRepository;
import com.ai.bss.terminal.event.service.TerminalEventService;
import com.ai.bss.terminal.message.spec.model.TerminalMessageSpec;
import com.ai.bss.terminal.message.spec.service.TerminalMessageSpecService;
import com.ai.bss.terminal.model.ResourceSecret;
import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.model.TerminalCha;
import com.ai.bss.terminal.model.TerminalPosition;
import com.ai.bss.terminal.northInterface.repository.SubscriberMessageTestRepository;
import com.ai.bss.terminal.northinterface.constant.TerminalNorthInterfaceConsts;
import com.ai.bss.terminal.northinterface.dto.DeviceCommandDto;
import com.ai.bss.terminal.northinterface.dto.LoginDto;
import com.ai.bss.terminal.northinterface.dto.UspaInfoDto;
import com.ai.bss.terminal.northinterface.model.Characteristic;
import com.ai.bss.terminal.northinterface.model.MessageCommand;
import com.ai.bss.terminal.northinterface.model.MessageEvent;
import com.ai.bss.terminal.northinterface.model.SubscriberMessageTest;
import com.ai.bss.terminal.northinterface.model.request.APISubscribDto;
import com.ai.bss.terminal.northinterface.model.request.DeviceReqDto;
import com.ai.bss.terminal.northinterface.model.request.QuerySubscribeDto;
import com.ai.bss.terminal.northinterface.model.response.DeviceDto;
import com.ai.bss.terminal.northinterface.model.response.DeviceStatusDto;
import com.ai.bss.terminal.northinterface.model.response.QueryDeviceDetailRespDto;
import com.ai.bss.terminal.northinterface.model.response.QueryDeviceInfoRespDto;
import com.ai.bss.terminal.northinterface.model.response.QueryDevicePropertyStatusRespDto;
import com.ai.bss.terminal.northinterface.model.response.QueryDeviceServiceDataRespDto;
import com.ai.bss.terminal.northinterface.model.response.QuerySubscribeRespDto;
import com.ai.bss.terminal.northinterface.service.HandleSubscribe;
import com.ai.bss.terminal.northinterface.service.SubscribeSendService;
import com.ai.bss.terminal.northinterface.service.TerminalNorthInterfaceService;
import com.ai.bss.terminal.service.TerminalDataPointService;
import com.ai.bss.terminal.service.TerminalPositionService;
import com.ai.bss.terminal.service.TerminalRelationService;
import com.ai.bss.terminal.service.TerminalService;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.commons.lang.StringUtils;
import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

@Service
public class TerminalNorthInterfaceServiceImpl implements TerminalNorthInterfaceService {

    private static final Logger log = LoggerFactory.getLogger(TerminalNorthInterfaceServiceImpl.class);

    @Autowired
    TerminalPositionService terminalPositionService;

    @Autowired
    TerminalService terminalService;
    @Autowired
    TerminalMessageSpecService terminalMessageSpecService;
    @Autowired
    TerminalEventService terminalEventService;
    @Autowired
    ResourceSpecService resourceSpecService;
    @Autowired
    TerminalCommandService terminalCommandService;

    @Autowired
    APISubscriberRepository apiSubscriberRepository;

    @Autowired
    CharacteristicSpecValueService characteristicSpecValueService;
    @Autowired
    SubscriberMessageTestRepository subscriberMessageTestRepository;

    @Autowired
    SubscribeSendService subscribeSendService;

    /**
     * Two beans of the same HandleSubscribe type are injected here. When several candidates exist,
     * Spring falls back to matching the field name against bean names, so renaming
     * handleHttpSubscribe or handleKafkaSubscribe changes which implementation gets wired in.
     */
    @Autowired
    HandleSubscribe handleHttpSubscribe;

    @Autowired
    HandleSubscribe handleKafkaSubscribe;

    @Autowired
    CharacteristicSpecService characteristicSpecService;
    @Autowired
    TerminalDataPointService terminalDataPointService;

    @Autowired
    TerminalRelationService terminalRelationService;
    /**
     * Used only to build the native SQL queries in findSubscribeForPage, findTerminalList and
     * count.
     */
    @Autowired
    EntityManager entityManager;

    /**
     * Endpoint that login posts credentials to; when the property is absent, the literal text
     * Empty is injected instead.
     */
    @Value("${uspa.login.url:Empty}")
    private String uspaLoginUrl;
    /**
     * Verification code that login sends unless this value is empty, in which case the caller's
     * own code is sent. The default literal Empty is not empty, so an unset property sends that
     * text.
     */
    @Value("${uspa.login.vercode:Empty}")
    private String uspaLoginVerCode;

    /**
     * 设备属性信息查询
     *
     * @param deviceId
     * @param productId
     * @return
     */
    @Override
    public QueryDevicePropertyStatusRespDto findDeviceProperty(String deviceId, String productId) {
        //校验参数deviceId,productId
        CheckParamsUtils.bothAreEmpty(deviceId, productId);
        //根据deviceId，productId校验资源
        ResourceSpec resourceSpec = null;
        //判断条件：productId 不为null时，按照productId查询，满足productId or deviceID =》 productId；或条件，按deviceId为查询条件
        if (!StringUtils.isEmpty(productId)) {
            // productId wins when both ids are given: a non-empty productId must be an integer and
            // must name an existing spec, and deviceId is then ignored. Otherwise the device is
            // loaded by deviceId and its own spec is used, so a non-numeric deviceId fails in
            // Long.parseLong with NumberFormatException.
            CheckParamsUtils.isInteger(productId, "产品ID");

            resourceSpec = resourceSpecService.findResourceSpecSimpleBySpecId(Long.parseLong(productId));
            CheckParamsUtils.isExist(resourceSpec, "20101", "产品ID");
        } else {
            Terminal terminal = terminalService.findTerminalSimpleByResoureId(Long.parseLong(deviceId));
            CheckParamsUtils.isExist(terminal, "21101", "设备ID");

            resourceSpec = resourceSpecService.findResourceSpecSimpleBySpecId(terminal.getSpecId());

        }

        QueryDevicePropertyStatusRespDto devicePropertyDto = new QueryDevicePropertyStatusRespDto();

        // Characteristic spec ids come from the spec's characteristic uses, in list order. The
        // specs are fetched in one call only when at least one id exists, so a spec with no uses
        // yields an empty characteristic list instead of a query with an empty id list.
        List<BusinessSpecCharacteristicUse> businessSpecCharacteristicUseList = resourceSpec.getBusinessSpecCharacteristicUses();
        //获取属性ID
        List<Long> chaIds = new ArrayList<>();
        for (BusinessSpecCharacteristicUse businessSpecCharacteristicUse : businessSpecCharacteristicUseList) {
            chaIds.add(businessSpecCharacteristicUse.getCharSpecId());
        }

        List<CharacteristicSpec> characteristicSpecs = null;
        if (chaIds.size() > 0) {
            characteristicSpecs = characteristicSpecService.findAllCharacteristicSpecs(chaIds);
        }
        List<Characteristic> characteristicList = new ArrayList<>();
        Characteristic characteristic = null;
        if (characteristicSpecs != null) {

        for (CharacteristicSpec characteristicSpec : characteristicSpecs) {
            // Only the descriptive part is filled here: name, time, unit and, for range or
            // discrete types, a value summary. No device's current value is involved, unlike
            // findDevicePropertyValue.
            characteristic = getCharacteristic(characteristicSpec);
            characteristicList.add(characteristic);
        }
        }

        List<TerminalMessageSpec> terminalMessageSpecList = terminalMessageSpecService.findByMessageTopicOrResoureSpecId(null, resourceSpec.getSpecId());
        MessageCommand messageCommand = null;
        MessageEvent messageEvent = null;
        List<MessageCommand> messageCommandList = new ArrayList<>();
        List<MessageEvent> messageEventList = new ArrayList<>();
        if (terminalMessageSpecList != null) {
            for (TerminalMessageSpec terminalMessageSpec : terminalMessageSpecList) {
                // Message specs are classified by a substring of their type. A type containing
                // MESSAGE_TYPE_DOWN becomes a command entry and one containing MESSAGE_TYPE_UP an
                // event entry; a type containing both lands in both lists, and one containing
                // neither is dropped. Ids become text through + "", so a null spec id appears as
                // the text null.
                if (terminalMessageSpec.getMessageSpecType().indexOf("MESSAGE_TYPE_DOWN") != -1) {
                    messageCommand = new MessageCommand();
                    messageCommand.setServiceCommandTopic(terminalMessageSpec.getMessageTopic());
                    messageCommand.setServiceCommandType(terminalMessageSpec.getSpecName());
                    messageCommand.setServiceCommandId(terminalMessageSpec.getSpecId() + "");
                    messageCommandList.add(messageCommand);
                }
                if (terminalMessageSpec.getMessageSpecType().indexOf("MESSAGE_TYPE_UP") != -1) {
                    messageEvent = new MessageEvent();
                    messageEvent.setMessageEventTopic(terminalMessageSpec.getMessageTopic());
                    messageEvent.setMessageEventType(terminalMessageSpec.getSpecName());
                    messageEvent.setMessageEventId(terminalMessageSpec.getSpecId() + "");
                    messageEventList.add(messageEvent);
                }
            }
        }

        devicePropertyDto.setCharacteristic(characteristicList);
        devicePropertyDto.setMessageCommand(messageCommandList);
        devicePropertyDto.setMessageEvent(messageEventList);
        return devicePropertyDto;
    }

    /**
     * 设备属性值查询
     *
     * @param deviceId
     * @return
     */
    @Override
    public QueryDeviceInfoRespDto findDevicePropertyValue(String deviceId) {
        if(StringUtils.isEmpty(deviceId) ){
            throw new BaseException("10013","参数不得为空!");
        }
        Terminal terminal = terminalService.findTerminalByResoureId(Long.parseLong(deviceId));
        CheckParamsUtils.isExist(terminal, "21101", "设备ID");

        ResourceSpec resourceSpec = resourceSpecService.findResourceSpecSimpleBySpecId(terminal.getSpecId());
        List<TerminalCha> terminalChaList = terminal.getTerminalChaList();
        // Maps characteristic spec id to the device's stored value. If two entries share a spec
        // id, the later one in the list wins.
        Map terminalChaMaps = new HashMap<>();
        if (terminalChaList != null) {
            for (TerminalCha terminalCha : terminalChaList) {
                terminalChaMaps.put(terminalCha.getChaSpecId(), terminalCha.getValue());
            }
        }
        QueryDeviceInfoRespDto deviceInfoRespDto = new QueryDeviceInfoRespDto();
        List<BusinessSpecCharacteristicUse> businessSpecCharacteristicUseList = resourceSpec.getBusinessSpecCharacteristicUses();
        //获取属性ID
        List<Long> chaIds = new ArrayList<>();
        for (BusinessSpecCharacteristicUse businessSpecCharacteristicUse : businessSpecCharacteristicUseList) {
            chaIds.add(businessSpecCharacteristicUse.getCharSpecId());
        }
        List<CharacteristicSpec> characteristicSpecs = null;
        if (chaIds.size() > 0) {
            characteristicSpecs = characteristicSpecService.findAllCharacteristicSpecs(chaIds);
        }
        List<Characteristic> characteristicList = new ArrayList<>();
        Characteristic characteristic = null;
        if (characteristicSpecs != null) {
            for (CharacteristicSpec characteristicSpec : characteristicSpecs) {
                characteristic = getCharacteristic(characteristicSpec);
                // The device's own value replaces any range or discrete summary that
                // getCharacteristic set. When the device has no value for this spec, the lookup
                // gives null and the concatenation stores the text null; for example, spec 42
                // missing from the map yields the value "null".
                characteristic.setValue(terminalChaMaps.get(characteristicSpec.getCharSpecId()) + "");
                characteristic.setCode(characteristicSpec.getCharSpecCode());
                characteristic.setName(characteristicSpec.getCharSpecName());
                characteristicList.add(characteristic);
            }
        }
        // Same down/up classification as in findDeviceProperty, applied to the device's product
        // spec.
        List<TerminalMessageSpec> terminalMessageSpecList = terminalMessageSpecService.findByMessageTopicOrResoureSpecId(null, resourceSpec.getSpecId());
        MessageCommand messageCommand = null;
        MessageEvent messageEvent = null;
        List<MessageCommand> messageCommandList = new ArrayList<>();
        List<MessageEvent> messageEventList = new ArrayList<>();
        for (TerminalMessageSpec terminalMessageSpec : terminalMessageSpecList) {
            if (terminalMessageSpec.getMessageSpecType().indexOf("MESSAGE_TYPE_DOWN") != -1) {
                messageCommand = new MessageCommand();
                messageCommand.setServiceCommandTopic(terminalMessageSpec.getMessageTopic());
                messageCommand.setServiceCommandType(terminalMessageSpec.getSpecName());
                messageCommand.setServiceCommandId(terminalMessageSpec.getSpecId() + "");
                messageCommandList.add(messageCommand);
            }
            if (terminalMessageSpec.getMessageSpecType().indexOf("MESSAGE_TYPE_UP") != -1) {
                messageEvent = new MessageEvent();
                messageEvent.setMessageEventTopic(terminalMessageSpec.getMessageTopic());
                messageEvent.setMessageEventType(terminalMessageSpec.getSpecName());
                messageEvent.setMessageEventId(terminalMessageSpec.getSpecId() + "");
                messageEventList.add(messageEvent);
            }
        }
        deviceInfoRespDto.setCharacteristic(characteristicList);
        deviceInfoRespDto.setMessageCommand(messageCommandList);
        deviceInfoRespDto.setMessageEvent(messageEventList);
        // Besides the spec-derived lists, the response carries the device's identity and the
        // resource and management state display texts as held on the terminal itself.
        deviceInfoRespDto.setImei(terminal.getImei());
        deviceInfoRespDto.setResStatus(terminal.getResourceStateDisplay());
        deviceInfoRespDto.setMgmtStatus(terminal.getMgmtStateDisplay());
        deviceInfoRespDto.setTerminalSN(terminal.getTerminalSN());
        deviceInfoRespDto.setDeviceName(terminal.getResourceName());
        deviceInfoRespDto.setDeviceId(terminal.getResourceId().toString());
        deviceInfoRespDto.setProductId(resourceSpec.getSpecId() + "");
        deviceInfoRespDto.setProductName(resourceSpec.getSpecName());
        return deviceInfoRespDto;
    }

    /**
     * 拼装Characteristic信息
     *
     * @return
     */
    private Characteristic getCharacteristic(CharacteristicSpec characteristicSpec) {
        // Builds the static description of one characteristic spec. Callers that show device
        // values overwrite value, code and name afterwards.
        Characteristic characteristic = new Characteristic();
        characteristic.setName(characteristicSpec.getCharSpecName());
        // Keeps the first 19 characters of the date's string form, which for a Timestamp drops the
        // fractional seconds; a null date gives an empty string.
        characteristic.setTime(characteristicSpec.getDoneDate() == null?"":characteristicSpec.getDoneDate().toString().substring(0, 19));
        characteristic.setUnit(characteristicSpec.getUnitName());
        String valueType = characteristicSpec.getValueType();
        if (!StringUtils.isEmpty(valueType)) {
            // Only types 02 and 06 produce a value. Types 01 and 03, and any other code, leave the
            // value unset for the caller to fill.
            switch (valueType) {

                case "01":
                    break;
                //范围类型：范围开始值-范围结束值
                case "02":
                    // For example, valueFrom 0 and valueTo 100 give "0 - 100"; a missing bound
                    // shows as null through string concatenation.
                    characteristic.setValue(characteristicSpec.getValueFrom() + " - " + characteristicSpec.getValueTo());
                    break;
                //离散值类型：展示值-值
                case "06":
                    StringBuilder stringBuilder  =new StringBuilder();
                    // Each allowed value contributes "display - value;" in the order returned; for
                    // example, On/1 followed by Off/0 gives "On - 1;Off - 0;". A null list leaves
                    // the value as an empty string.
                    List<CharacteristicSpecValue> characteristicSpecValueList = characteristicSpecValueService.findBusinessSpecValueByCharSpecId(characteristicSpec.getCharSpecId());
                    if(characteristicSpecValueList != null){
                        for(CharacteristicSpecValue value :characteristicSpecValueList ){
                            stringBuilder.append(value.getDisplayValue()+" - "+value.getValue()).append(";");
                        }

                    }
                    characteristic.setValue(stringBuilder.toString());
                    break;
                case "03":
                    break;
                default:

                    break;
            }
        }

        return characteristic;
    }

    /**
     * Records a command for a device. All four request fields must be non-empty and deviceId must
     * parse as a long. The saved TerminalCommand carries the topic, the resource id and the raw
     * command text as its detail; customerId is required but is not copied onto the command.
     */
    @Override
    public void updateInvokeThingService(DeviceCommandDto deviceCommandDto) {
        if(StringUtils.isEmpty(deviceCommandDto.getDeviceId()) ||
                StringUtils.isEmpty(deviceCommandDto.getCommandConnet()) ||
                StringUtils.isEmpty(deviceCommandDto.getTopic()) ||
                StringUtils.isEmpty(deviceCommandDto.getCustomerId()) ){
            throw new BaseException("10013","参数不得为空!");
        }
        MsgDto msgDto = new MsgDto();
        msgDto.setCommand_content(deviceCommandDto.getCommandConnet());
        TerminalCommand terminalCommand = new TerminalCommand();
        terminalCommand.setTopic(deviceCommandDto.getTopic());
        terminalCommand.setResourceId(Long.parseLong(deviceCommandDto.getDeviceId()));
        terminalCommand.setDetailInfo(deviceCommandDto.getCommandConnet());
        terminalCommandService.saveTerminalCommand(terminalCommand);
    }

    /**
     * 设备上下行数据查询
     *
     * @param customerId
     * @param deviceId
     * @param startTime
     * @param endTime
     * @param pageInfo
     * @return
     */
    @Override
    public List<QueryDeviceServiceDataRespDto> findDeviceServiceData(String customerId, Long deviceId, String startTime, String endTime, PageInfo pageInfo) {
        // startTime, endTime and pageInfo are all required, and customerId must be non-empty,
        // although customerId plays no part in the lookup itself.
        if(StringUtils.isEmpty(startTime) || StringUtils.isEmpty(endTime) || pageInfo == null ){
            throw new BaseException("10013","参数不得为空!");
        }
        if(customerId == null || StringUtils.isEmpty(customerId)){
            throw new BaseException("10013",ExceptionMsgConsts.paramNotNull("customerId "));
        }
        Terminal terminal = terminalService.findTerminalByResoureId(deviceId);
        if (terminal == null) {
            throw new BaseException("21101", ExceptionMsgConsts.paramNotExist("设备ID"));
        }
        Timestamp ts = null;
        Timestamp te = null;
        if (!StringUtils.isEmpty(startTime)) {
            ts = TimestampUtils.dateTimeStringToTimestamp(startTime);
        }
        if (!StringUtils.isEmpty(endTime)) {
            te = TimestampUtils.dateTimeStringToTimestamp(endTime);
        }
        // The page is passed to findTerminalCommands, so the conversion and the newest-first sort
        // in commandDataToModel cover only the rows of that one page. The time strings must be in
        // a form that TimestampUtils.dateTimeStringToTimestamp accepts.
        return commandDataToModel(terminalCommandService.findTerminalCommands(deviceId, ts, te, pageInfo));
    }

    /**
     * 设备业务上报数据
     *
     * @param deviceId
     * @param startTime
     * @param endTime
     * @param pageInfo
     * @return
     */
    @Override
    public List<QueryDeviceServiceDataRespDto> findDeviceBussinessInfo(String deviceId, String startTime, String endTime, PageInfo pageInfo) {
        if(StringUtils.isEmpty(startTime) || StringUtils.isEmpty(endTime) ){
            throw new BaseException("10013","参数不得为空!");
        }
        // deviceId is trimmed only for the blank check. The untrimmed text goes to Long.parseLong,
        // so " 12" fails with NumberFormatException.
        if(deviceId==null ||"".equals(deviceId.trim())){
            throw new BaseException("10013",ExceptionMsgConsts.paramNotNull("设备ID"));
        }
        Terminal terminal = terminalService.findTerminalSimpleByResoureId(Long.parseLong(deviceId));
        if (terminal == null) {
            throw new BaseException("10013", ExceptionMsgConsts.paramNotExist("设备ID"));
        }

        Timestamp te = TimestampUtils.dateTimeStringToTimestamp(endTime);
        Timestamp ts = TimestampUtils.dateTimeStringToTimestamp(startTime);


        // null is passed for the event spec id here, whereas findEventDataByDevice passes the id
        // it resolved from a topic.
        List<TerminalEvent> terminalEvents = terminalEventService.findTerminalEvents(terminal.getResourceId(), null, ts, te, pageInfo);
        return messageDataToModel(terminalEvents);
    }

    /**
     * Maps events to response rows and sorts them newest first by comparing time strings. This is
     * a lexical comparison, which matches chronological order only when the strings share one
     * fixed-width layout such as yyyy-MM-dd HH:mm:ss. Only the rows passed in are sorted; ordering
     * across pages is up to the query.
     */
    private List<QueryDeviceServiceDataRespDto> messageDataToModel(List<TerminalEvent> terminalEvents) {
        List<QueryDeviceServiceDataRespDto> queryDeviceServiceDataRespDtos = new ArrayList<>();
        QueryDeviceServiceDataRespDto queryDeviceServiceDataRespDto = null;
        for (TerminalEvent terminalEvent : terminalEvents) {
            queryDeviceServiceDataRespDto = new QueryDeviceServiceDataRespDto();
            queryDeviceServiceDataRespDto.setTime(terminalEvent.getEventTimeStr());
            queryDeviceServiceDataRespDto.setValue(terminalEvent.getDetailInfo());
            queryDeviceServiceDataRespDto.setMessageType(terminalEvent.getEventTypeName());
            queryDeviceServiceDataRespDto.setMessageTopic(terminalEvent.getMessageTopic());
            queryDeviceServiceDataRespDto.setDeviceId(terminalEvent.getResourceId().toString());

            queryDeviceServiceDataRespDtos.add(queryDeviceServiceDataRespDto);
        }
        Collections.sort(queryDeviceServiceDataRespDtos, new Comparator<QueryDeviceServiceDataRespDto>() {
            public int compare(QueryDeviceServiceDataRespDto o1, QueryDeviceServiceDataRespDto o2) {
                return o2.getTime().compareTo(o1.getTime());
            }
        });

        return queryDeviceServiceDataRespDtos;
    }

    /**
     * Works like messageDataToModel but for command records: the command spec name becomes the
     * message type, and no topic is set.
     */
    private List<QueryDeviceServiceDataRespDto> commandDataToModel(List<TerminalCommand> terminalCommands) {
        List<QueryDeviceServiceDataRespDto> queryDeviceServiceDataRespDtos = new ArrayList<>();
        QueryDeviceServiceDataRespDto queryDeviceServiceDataRespDto = null;
        for (TerminalCommand terminalCommand : terminalCommands) {
            queryDeviceServiceDataRespDto = new QueryDeviceServiceDataRespDto();
            queryDeviceServiceDataRespDto.setTime(terminalCommand.getEventTimeStr());
            queryDeviceServiceDataRespDto.setValue(terminalCommand.getDetailInfo());
            queryDeviceServiceDataRespDto.setMessageType(terminalCommand.getCommandSpecName());
            queryDeviceServiceDataRespDto.setDeviceId(terminalCommand.getResourceId().toString());
            queryDeviceServiceDataRespDtos.add(queryDeviceServiceDataRespDto);
        }
        Collections.sort(queryDeviceServiceDataRespDtos, new Comparator<QueryDeviceServiceDataRespDto>() {
            public int compare(QueryDeviceServiceDataRespDto o1, QueryDeviceServiceDataRespDto o2) {
                return o2.getTime().compareTo(o1.getTime());
            }
        });

        return queryDeviceServiceDataRespDtos;
    }

    /**
     * Finds the device by deviceId when one is given, otherwise by imei, each with its own
     * not-found message. A deviceId that is present but not numeric fails in Long.parseLong and
     * does not fall back to imei.
     */
    @Override
    public QueryDeviceDetailRespDto findDeviceDetail(String deviceId, String imei) {
        if(StringUtils.isEmpty(deviceId)&& StringUtils.isEmpty(imei)){
            throw new BaseException("10013","参数不得为空!");
        }
        Terminal terminal = null;
        if(!StringUtils.isEmpty(deviceId)){

            terminal = terminalService.findTerminalByResoureId(Long.parseLong(deviceId));
            if(terminal == null){
                throw new BaseException("21101", ExceptionMsgConsts.paramNotExist("设备ID"));
            }
        }else{
            terminal = terminalService.findTerminalByImei(imei);
            if(terminal == null){
                throw new BaseException("21101", ExceptionMsgConsts.paramNotExist("imei"));
            }
        }
        ResourceSpec resourceSpec = resourceSpecService.findResourceSpecSimpleBySpecId(terminal.getSpecId());
        QueryDeviceDetailRespDto queryDeviceDetailRespDto = new QueryDeviceDetailRespDto();
        queryDeviceDetailRespDto.setProductId(terminal.getSpecId() + "");
        queryDeviceDetailRespDto.setProductName(resourceSpec.getSpecName());
        queryDeviceDetailRespDto.setDeviceId(terminal.getResourceId().toString());
        queryDeviceDetailRespDto.setDeviceName(terminal.getResourceName());
        queryDeviceDetailRespDto.setDeviceSecret(terminal.getResourceSecret());
        queryDeviceDetailRespDto.setActiveTime(terminal.getValidDate() == null ? null : terminal.getValidDate().toString());
        // State ids are resolved through characteristic spec values. Management status takes the
        // looked-up value, and the resource status display taken from the terminal is replaced by
        // the looked-up value a few lines further down.
        CharacteristicSpecValue charSpecValue = characteristicSpecValueService
                .acquireCharacteristicSpecValue(terminal.getMgmtState());
        queryDeviceDetailRespDto.setMgmtStatus(charSpecValue.getValue());
        queryDeviceDetailRespDto.setResStatus(terminal.getResourceStateDisplay());
        // 根据状态id查出状态名称
        charSpecValue = characteristicSpecValueService
                .acquireCharacteristicSpecValue(terminal.getResourceState());
        queryDeviceDetailRespDto.setResStatus(charSpecValue.getValue());
        queryDeviceDetailRespDto.setTerminalSN(terminal.getTerminalSN());
        queryDeviceDetailRespDto.setRemarks(terminal.getRemarks());
        List<TerminalCha> terminalChaList = terminal.getTerminalChaList();
        Map terminalChaMaps = new HashMap<>();
        for (TerminalCha terminalCha : terminalChaList) {
            terminalChaMaps.put(terminalCha.getChaSpecId(), terminalCha.getValue());
        }
        List<BusinessSpecCharacteristicUse> businessSpecCharacteristicUseList = resourceSpec.getBusinessSpecCharacteristicUses();
        List<Long> chaIds = new ArrayList<>();
        for (BusinessSpecCharacteristicUse businessSpecCharacteristicUse : businessSpecCharacteristicUseList) {
            chaIds.add(businessSpecCharacteristicUse.getCharSpecId());
        }
        List<CharacteristicSpec> characteristicSpecs = characteristicSpecService.findAllCharacteristicSpecs(chaIds);
        List<Characteristic> characteristicList = new ArrayList<>();
        Characteristic characteristic = null;
        // Characteristic values follow the same rule as in findDevicePropertyValue: the device's
        // stored value as text, or the text null when it has none.
        for (CharacteristicSpec characteristicSpec : characteristicSpecs) {
            characteristic = getCharacteristic(characteristicSpec);
            characteristic.setValue(terminalChaMaps.get(characteristicSpec.getCharSpecId()) + "");
            characteristic.setCode(characteristicSpec.getCharSpecCode());
            characteristic.setName(characteristicSpec.getCharSpecName());
            characteristicList.add(characteristic);
        }
        List<TerminalMessageSpec> terminalMessageSpecList = terminalMessageSpecService.findByMessageTopicOrResoureSpecId(null, resourceSpec.getSpecId());
        MessageCommand messageCommand = null;
        MessageEvent messageEvent = null;
        List<MessageCommand> messageCommandList = new ArrayList<>();
        List<MessageEvent> messageEventList = new ArrayList<>();
        for (TerminalMessageSpec terminalMessageSpec : terminalMessageSpecList) {
            if (terminalMessageSpec.getMessageSpecType().indexOf("MESSAGE_TYPE_DOWN") != -1) {
                messageCommand = new MessageCommand();
                messageCommand.setServiceCommandTopic(terminalMessageSpec.getMessageTopic());
                messageCommand.setServiceCommandType(terminalMessageSpec.getSpecName());
                messageCommand.setServiceCommandId(terminalMessageSpec.getSpecId() + "");
                messageCommandList.add(messageCommand);
            }
            if (terminalMessageSpec.getMessageSpecType().indexOf("MESSAGE_TYPE_UP") != -1) {
                messageEvent = new MessageEvent();
                messageEvent.setMessageEventTopic(terminalMessageSpec.getMessageTopic());
                messageEvent.setMessageEventType(terminalMessageSpec.getSpecName());
                messageEvent.setMessageEventId(terminalMessageSpec.getSpecId() + "");
                messageEventList.add(messageEvent);
            }
        }
        queryDeviceDetailRespDto.setCharacteristic(characteristicList);
        queryDeviceDetailRespDto.setMessageCommand(messageCommandList);
        queryDeviceDetailRespDto.setMessageEvent(messageEventList);
        return queryDeviceDetailRespDto;
    }

    @Override
    public void deleteDevice(String deviceId) {
        if(StringUtils.isEmpty(deviceId) ){
            throw new BaseException("10013",ExceptionMsgConsts.paramNotNull("设备ID"));
        }
        // A comma list with more than one id goes to the batch delete, and a single id goes to
        // deleteTerminal. For example, "101,102" gives a batch of [101, 102]; "101," splits to
        // just ["101"] because Java drops trailing empty parts, so it takes the single path. Ids
        // with spaces, such as "101, 102", fail in Long.parseLong.
        String[] ids =  deviceId.split(",");
        if( ids.length > 1){
            List<Long> deviceIdList = new ArrayList<>();
            for(String id :ids){
                deviceIdList.add(Long.parseLong(id));
            }
            terminalService.deleteBatchTerminal(deviceIdList);
        }else{
            terminalService.deleteTerminal(Long.parseLong(ids[0]));
        }
    }

    @Override
    public Long subscribeRealTimeDeviceData(APISubscribDto subscriberDto) {
        APISubscriber apiSubscriber = new APISubscriber();
        if (checkSubscribeParameters(subscriberDto)){
            throw new BaseException("10013","参数不得为空!");
        }
        // checkSubscribe runs before the handler, so an identical existing subscription for
        // uploadInfo is deleted before the new one is created.
        checkSubscribe(subscriberDto, "uploadInfo");
        // The type is upper-cased, so http and HTTP both reach the HTTP handler. Any other type
        // skips both handlers, and the method returns the id of the blank APISubscriber created at
        // the start.
        String type = subscriberDto.getSubscribeType().toUpperCase();
        switch (type) {
            case "HTTP":
                apiSubscriber  = handleHttpSubscribe.handleSubscribe(subscriberDto, "uploadInfo");
                break;
            case "KAFKA":
                apiSubscriber  = handleKafkaSubscribe.handleSubscribe(subscriberDto, "uploadInfo");
                break;
        }
        return apiSubscriber.getSubscriberId();
    }

    /**
     * Returns true when the request is unusable: a null dto, or a targetValue or subscribeType
     * that is empty or only whitespace, as StringUtils.isBlank defines it.
     */
    private boolean checkSubscribeParameters(APISubscribDto subscriberDto) {
        return subscriberDto == null || StringUtils.isBlank(subscriberDto.getTargetValue()) || StringUtils.isBlank(subscriberDto.getSubscribeType());
    }

    /**
     * Same flow as subscribeRealTimeDeviceData with the topic online-offline. That text is both
     * the duplicate-check key in checkSubscribe and the api name passed to the handler.
     */
    @Override
    public Long subscribeRealTimeDeviceState(APISubscribDto subscriberDto) {
        APISubscriber apiSubscriber = new APISubscriber();
        if (checkSubscribeParameters(subscriberDto)){
            throw new BaseException("10013","参数不得为空!");
        }
        checkSubscribe(subscriberDto, "online-offline");
        String type = subscriberDto.getSubscribeType().toUpperCase();
        switch (type) {
            case "HTTP":
                apiSubscriber  = handleHttpSubscribe.handleSubscribe(subscriberDto, "online-offline");
                break;
            case "KAFKA":
                apiSubscriber  = handleKafkaSubscribe.handleSubscribe(subscriberDto, "online-offline");
                break;
        }
        return apiSubscriber.getSubscriberId();
    }

    /**
     * Static registration: only productId is checked here. saveTerminal with false then requires a
     * device name and serial number, and takes the device id from the request or, when absent,
     * from the generated secret record.
     */
    @Override
    public DeviceDto registerDevice(DeviceDto deviceReqDto) {
        checkParams(deviceReqDto);
        //保存
        return saveTerminal(deviceReqDto, false);
    }

    /**
     * 校验参数
     *
     * @param deviceReqDto
     */
    private void checkParams(DeviceDto deviceReqDto) {
        // The trim check catches whitespace-only product ids, which StringUtils.isEmpty lets
        // through. Non-numeric ids pass here; on the registration paths, saveTerminal rejects them
        // later with code 10012.
        if(deviceReqDto == null){
            throw new BaseException("10013","参数不得为空!");
        }
        if ((StringUtils.isEmpty(deviceReqDto.getProductId()) ||"".equals(deviceReqDto.getProductId().trim()))) {
            throw new BaseException("10013",ExceptionMsgConsts.paramNotNull("产品ID"));
        }

    }

    /**
     * Dynamic registration needs imei and checkCode in addition to productId. saveTerminal then
     * verifies the check code and uses the imei as the device's resource id.
     */
    @Override
    public DeviceDto dynamicRegistrationDevice(DeviceDto deviceReqDto) {
        checkParams(deviceReqDto);

        if (StringUtils.isEmpty(deviceReqDto.getImei()) ||"".equals(deviceReqDto.getImei().trim())) {
            throw new BaseException("10013",ExceptionMsgConsts.paramNotNull("设备imei"));
        }
        //如果checkCode为null或为空字符时，返回错误信息
        if (StringUtils.isEmpty(deviceReqDto.getCheckCode())||"".equals(deviceReqDto.getCheckCode().trim())) {
            throw new BaseException("10013",ExceptionMsgConsts.paramNotNull("动态注册设备，校验位"));
        }

        return saveTerminal(deviceReqDto, true);
    }

    /**
     * Shared by both registration paths. The product spec is resolved first, because its product
     * key feeds the dynamic check code and its physical protocol decides the IMEI rules in
     * checkLWM2MImei.
     */
    private DeviceDto saveTerminal(DeviceDto deviceReqDto, boolean isDynamicRegistration) {
        ResourceSpec resourceSpec = null;
        if(CommonUtils.isInteger(deviceReqDto.getProductId())) {
            resourceSpec = resourceSpecService.findResourceSpecSimpleBySpecId(Long.parseLong(deviceReqDto.getProductId()));
            if (resourceSpec == null) {
                throw new BaseException("20101","产品ID不存在，不能注册设备!");
            }

        } else {
            throw new BaseException("10012","非法的产品ID，不能注册设备!");
        }

        Terminal terminal = new Terminal();

        //生成设备密钥
        ResourceSecret resourceSecret = terminalService.findResourceSecret();
        // findResourceSecret supplies both a new secret and a candidate resource id. The id is
        // used only when the request has no deviceId, and it must be numeric text for
        // Long.parseLong.
        terminal.setResourceSecret(resourceSecret.getResourceSecret());

        //若为空，则使用resourceSecret中的resourceId作为resourceId
        if (StringUtils.isEmpty(deviceReqDto.getDeviceId())) {
            terminal.setResourceId(Long.parseLong(resourceSecret.getResourceId()));
        } else {
            terminal.setResourceId(Long.parseLong(deviceReqDto.getDeviceId()));
        }
        String imei = deviceReqDto.getImei();
        // Runs before the dynamic and static branches split, so an LWM2M product's IMEI rules
        // apply on both paths. On the static path, a missing imei is accepted only for products
        // that are not LWM2M.
        checkLWM2MImei(resourceSpec, deviceReqDto);
        String productId = deviceReqDto.getProductId();
        String productKey = resourceSpec.getProductKey();
        // A null serial number or name becomes an empty string, so the check-code string below
        // never contains the text null for these two fields.
        String terminalSN = deviceReqDto.getTerminalSN() == null ? "" : deviceReqDto.getTerminalSN();
        String deviceName = deviceReqDto.getDeviceName() == null ? "" : deviceReqDto.getDeviceName();
        if (isDynamicRegistration) {

            String checkCode = deviceReqDto.getCheckCode();
            // The check code must equal CommonUtils.sumCheck applied to productId, imei,
            // productKey, deviceName and terminalSN, concatenated in that order without
            // separators. The name and serial number used are the request values (empty when
            // absent), taken before the imei defaults below, so a client must compute the code
            // with empty strings for any field it omits.
            String checkCodeStr = new StringBuffer()
                    .append(productId)
                    .append(imei)
                    .append(productKey)
                    .append(deviceName)
                    .append(terminalSN).toString();

            String checkCodeValue = CommonUtils.sumCheck(checkCodeStr);
            if (!checkCode.equals(checkCodeValue)) {
                throw new BaseException("10011","设备动态注册校验失败");
            }

            //查询根据imei，如果存在，则返回信息
            terminal = terminalService.findTerminalSimpleByResoureId(Long.parseLong(imei));
            if (terminal != null) {
                resourceSpec = resourceSpecService.findResourceSpecSimpleBySpecId(terminal.getSpecId());
                deviceReqDto = new DeviceDto();
                deviceReqDto.setProductKey(resourceSpec.getProductKey());
                deviceReqDto.setProductId(resourceSpec.getSpecId().toString());
                deviceReqDto.setDeviceId(terminal.getResourceId() + "");
                deviceReqDto.setDeviceSecret(terminal.getResourceSecret());
                deviceReqDto.setTerminalSN(terminal.getTerminalSN());
                deviceReqDto.setDeviceName(terminal.getResourceName());
                deviceReqDto.setImei(terminal.getImei());
                return deviceReqDto;
            } else {
                //新增
                terminal = new Terminal();
                // A new dynamic device gets a fresh Terminal whose resource id is the imei,
                // replacing the id chosen above; only the secret is carried over. A blank serial
                // number or name defaults to the imei.
                terminal.setResourceId(Long.parseLong(imei));
                terminal.setResourceSecret(resourceSecret.getResourceSecret());
                if (StringUtils.isEmpty(terminalSN)) {
                    terminalSN = imei;
                }
                if (StringUtils.isEmpty(deviceName)) {
                    deviceName = imei;
                }

            }
        } else {
            //校验设备名称和序列号为必填项
            if(StringUtils.isEmpty(deviceReqDto.getDeviceName())||"".equals(deviceReqDto.getDeviceName().trim()) ){
                // Static registration requires a non-blank device name and serial number, whereas
                // the dynamic path fills them from the imei.
                throw new BaseException("10013",ExceptionMsgConsts.paramNotNull("设备名称"));
            }
            if(StringUtils.isEmpty(deviceReqDto.getTerminalSN())||"".equals(deviceReqDto.getTerminalSN().trim())){
                throw new BaseException("10013",ExceptionMsgConsts.paramNotNull("设备序列号"));
            }
        }

        //校验完毕，对对象赋值
        //终端名称
        terminal.setResourceName(deviceName);
        //APPTYPE
        terminal.setIotAppTypeId(TerminalNorthInterfaceConsts.DEFAULT_IOTAPPTYPE);
        //productId
        terminal.setSpecId(Long.parseLong(deviceReqDto.getProductId()));
        //设备序列号
        terminal.setTerminalSN(terminalSN);
        //设备IMEI号
        terminal.setImei(imei);
        //备注
        terminal.setRemarks(deviceReqDto.getRemarks());
        //客户ID,从TERMINAL常量中取CUST_ID
        terminal.setCustomerId(TerminalConsts.custId);

        // A position row is created when either coordinate is given, so a lone longitude or
        // latitude is saved with the other as received. updateDevice, by contrast, changes the
        // position only when both are given.
        String longitude = deviceReqDto.getLongitude();
        String latitude = deviceReqDto.getLatitude();
        if (!StringUtils.isEmpty(longitude) || !StringUtils.isEmpty(latitude)) {
            TerminalPosition terminalPosition = new TerminalPosition();
            terminalPosition.setLongitude(longitude);
            terminalPosition.setLatitude(latitude);
            terminalPosition = terminalPositionService.saveTerminalPosition(terminalPosition);
            terminal.setPositionId(terminalPosition.getPositionId());
        }
        //保存设备信息
        terminal = terminalService.addTerminal(terminal);

        //放入返回的设备信息
        deviceReqDto.setProductKey(resourceSpec.getProductKey());
        // The response reuses the request dto, now carrying the saved id and secret, the fixed
        // customer id from TerminalConsts.custId, and the creation time formatted as yyyy-MM-dd
        // HH:mm:ss.
        deviceReqDto.setDeviceId(terminal.getResourceId() + "");
        deviceReqDto.setDeviceSecret(terminal.getResourceSecret());
        deviceReqDto.setCustomerId(terminal.getCustomerId() + "");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        deviceReqDto.setCreateTime(simpleDateFormat.format(terminal.getCreateDate()));
        return deviceReqDto;
    }

    /**
     * 验证 imei
     *
     * @param resourceSpec
     * @param deviceDto
     */
    private void checkLWM2MImei(ResourceSpec resourceSpec, DeviceDto deviceDto) {
        // IMEI rules apply only when the product's physical-protocol value has the code LWM2M; a
        // null lookup result skips them. The imei must then be present and numeric. A checkIMEI
        // result of 1 maps to the 15-17 length error and 2 to a duplicate error; any other result
        // passes.
        CharacteristicSpecValue characteristicSpecValue = characteristicSpecValueService.acquireCharacteristicSpecValue(resourceSpec.getPhysicalProtocol());
        //如果是LWM2M协议，校验IMEI
        if (characteristicSpecValue != null && "LWM2M".equals(characteristicSpecValue.getCode())) {

            if (StringUtils.isEmpty(deviceDto.getImei())) {
                throw new BaseException("10013",ExceptionMsgConsts.paramNotNull("imei"));
            }
            //校验设备imei
            if (!StringUtils.isEmpty(deviceDto.getImei())) {
                //只能为数字
                if (!CommonUtils.isInteger(deviceDto.getImei())) {
                    throw new BaseException("10012","imei只能是数字!");
                }
                Terminal terminal = new Terminal();
                terminal.setImei(deviceDto.getImei());
                if (deviceDto.getDeviceId() != null) {
                    terminal.setResourceId(Long.parseLong(deviceDto.getDeviceId()));
                }
                int checkResult = terminalService.checkIMEI(terminal);
                if (checkResult == 1) {
                    //imei 15-17
                    throw new BaseException(ExceptionMsgConsts.requiredLength("IMEI","15-17"));
                }
                if (checkResult == 2) {
                    throw new BaseException(ExceptionMsgConsts.duplicateParam("imei"));
                }
            }
        }
    }

    @Override
    public List<DeviceDto> findDevicesByProductId(String productId, PageInfo page) {
        // The product id must be non-empty, numeric and existing, and a page is required. Every
        // device row gets the product key of that one spec.
        CheckParamsUtils.isEmpty(productId,"产品ID");
        CheckParamsUtils.isEmpty(page,"分页参数");
        CheckParamsUtils.isInteger(productId,"产品ID");
        ResourceSpec resourceSpec = resourceSpecService.findResourceSpecSimpleBySpecId(Long.parseLong(productId));
		CheckParamsUtils.isExist(resourceSpec,"20101","产品ID");

        TerminalDto terminalDto = new TerminalDto();
        terminalDto.setSpecId(Long.parseLong(productId));

        // PerformanceTrace brackets only the terminal query, timing it under the given label.
        long startTime = PerformanceTrace.begin("================this.terminalService.findTerminal");
            List<Terminal> terminalList = terminalService.findTerminal(terminalDto,page);
        PerformanceTrace.timeConsuming("================this.terminalService.findTerminal", startTime);
        List<DeviceDto> deviceDtoList = new ArrayList<>();
        DeviceDto deviceDto = null;
        for(Terminal terminal : terminalList){
            deviceDto = new DeviceDto();
            deviceDto.setDeviceSecret(terminal.getResourceSecret());
            deviceDto.setDeviceId(terminal.getResourceId()+"");
            deviceDto.setDeviceName(terminal.getResourceName());
            // Dates are cut to their first 19 characters, which is whole seconds for a Timestamp
            // string; null dates become empty strings.
            deviceDto.setCreateTime(terminal.getCreateDate() == null ? "" : terminal.getCreateDate().toString().substring(0,19));
            deviceDto.setModifiedTime(terminal.getDoneDate() == null ? "" : terminal.getDoneDate().toString().substring(0,19));
            deviceDto.setProductId(terminal.getSpecId().toString());
            deviceDto.setProductKey(resourceSpec.getProductKey());
            deviceDto.setCustomerId(terminal.getCustomerId() == null ? "" : terminal.getCustomerId().toString());
            deviceDto.setTerminalSN(terminal.getTerminalSN());
            deviceDto.setRemarks(terminal.getRemarks());
            deviceDtoList.add(deviceDto);
        }
        return deviceDtoList;
    }

    /**
     * Resolves the topic to a message spec of the device's product. When no such spec exists, the
     * method returns null rather than an empty list, so callers must handle both; otherwise the
     * event query is narrowed to that spec id.
     */
    @Override
    public List<QueryDeviceServiceDataRespDto> findEventDataByDevice(String eventTopic, String deviceId, String startTime, String endTime, PageInfo pageInfo) {
        if(StringUtils.isEmpty(startTime) ||StringUtils.isEmpty(endTime) || StringUtils.isEmpty(deviceId) ){
            throw new BaseException("参数不得为空!");
        }
        Terminal terminal = terminalService.findTerminalSimpleByResoureId(Long.parseLong(deviceId));
        if (terminal == null) {
            throw new BaseException("21101", ExceptionMsgConsts.paramNotExist("设备ID"));
        }

        TerminalMessageSpec terminalMessageSpec = terminalMessageSpecService.findByMessageTopicAndResoureSpecId(eventTopic, terminal.getSpecId());

        if (terminalMessageSpec == null|| terminalMessageSpec.getSpecId() == null) {
            return null;
        }

        Timestamp ts = null;
        Timestamp te = null;
        if (!StringUtils.isEmpty(startTime)) {
            ts = TimestampUtils.dateTimeStringToTimestamp(startTime);
        }
        if (!StringUtils.isEmpty(endTime)) {
            te = TimestampUtils.dateTimeStringToTimestamp(endTime);
        }
        return messageDataToModel(terminalEventService.findTerminalEvents(terminal.getResourceId(), terminalMessageSpec.getSpecId(), ts, te, pageInfo));
    }

    @Override
    public List<DeviceStatusDto> findStatusByDevices(String productId, String deviceIds) {
        CheckParamsUtils.isEmpty(productId,"产品ID");
        CheckParamsUtils.isInteger(productId,"产品ID");
        ResourceSpec resourceSpec = resourceSpecService.findResourceSpecSimpleBySpecId(Long.parseLong(productId));
        CheckParamsUtils.isExist(resourceSpec,"20101","产品ID");

        List<Terminal> terminalList = null;
        List<DeviceStatusDto> deviceStatusDtos = new ArrayList<>();
        DeviceStatusDto deviceStatusDto = null;
        // Without deviceIds, every device of the product is listed. With them, the comma list is
        // converted by CommonUtils.stringToLongArr and the query is still limited to the product,
        // so ids that belong to other products are left out.
        if (StringUtils.isEmpty(deviceIds)) {
            TerminalDto terminalDto = new TerminalDto();
            terminalDto.setSpecId(resourceSpec.getSpecId());
            terminalList = terminalService.findTerminal(terminalDto);
        } else {
            Long[] deviceIdArr = CommonUtils.stringToLongArr(deviceIds);
            List<Long> deviceIdList = new ArrayList<>();
            for (Long id : deviceIdArr) {
                deviceIdList.add(id);
            }
            TerminalDto terminalDto = new TerminalDto();
            terminalDto.setResourceIdList(deviceIdList);
            terminalDto.setSpecId(resourceSpec.getSpecId());
            terminalList = terminalService.findTerminal(terminalDto);
        }
        Map<String,Long> chaidMap = new HashMap<>();
        List<CharacteristicSpecValue> characteristicSpecValueList = new ArrayList<>();
        CharacteristicSpecValue characteristicSpecValue = null;
        //将两种状态放入集合中去重，再逐个查询
        for(Terminal terminal :terminalList){
            // State ids are collected into a map keyed by their text, so each distinct id is
            // looked up only once. For example, ten devices sharing resource state 3 and
            // management state 7 cause two lookups instead of twenty.
            chaidMap.put(terminal.getResourceState() + "",terminal.getResourceState());
            chaidMap.put(terminal.getMgmtState() + "",terminal.getMgmtState());
        }
        for(Long value:chaidMap.values()){
            characteristicSpecValue = characteristicSpecValueService.acquireCharacteristicSpecValue(value);
            characteristicSpecValueList.add(characteristicSpecValue);
        }
        for (Terminal terminal : terminalList) {
            deviceStatusDto = new DeviceStatusDto();
            deviceStatusDto.setDeviceId(terminal.getResourceId() + "");
            deviceStatusDto.setDeviceName(terminal.getResourceName());
            //如果设备状态ID相同，则相同；如果管理状态相同，也进行赋值；
            for (CharacteristicSpecValue specValue : characteristicSpecValueList) {
                // Each device scans the resolved values and takes the display value whose id
                // equals its state id; with no match, that status stays unset.
                if (terminal.getResourceState().compareTo(specValue.getCharSpecValueId())==0) {
                    deviceStatusDto.setResStatus(specValue.getDisplayValue());
                }
                if (terminal.getMgmtState().compareTo(specValue.getCharSpecValueId())==0) {
                    deviceStatusDto.setMgmtStatus(specValue.getDisplayValue());
                }
            }
            deviceStatusDtos.add(deviceStatusDto);
        }
        return deviceStatusDtos;
    }

    /**
     * Same flow as subscribeRealTimeDeviceData, keyed by the topic uploadFault.
     */
    @Override
    public Long subscribeRealTimeDeviceFault(APISubscribDto subscriberDto) {
        APISubscriber apiSubscriber = new APISubscriber();
        if (checkSubscribeParameters(subscriberDto)){
            throw new BaseException("10013","参数不得为空!");
        }
        checkSubscribe(subscriberDto, "uploadFault");
        String type = subscriberDto.getSubscribeType().toUpperCase();
        switch (type) {
            case "HTTP":
                apiSubscriber  = handleHttpSubscribe.handleSubscribe(subscriberDto, "uploadFault");
                break;
            case "KAFKA":
                apiSubscriber  = handleKafkaSubscribe.handleSubscribe(subscriberDto, "uploadFault");
                break;
        }
        return apiSubscriber.getSubscriberId();
    }

    /**
     * Same flow as subscribeRealTimeDeviceData, keyed by the topic uploadAlarm.
     */
    @Override
    public Long subscribeRealTimeDeviceAlarm(APISubscribDto subscriberDto) {
        APISubscriber apiSubscriber = new APISubscriber();
        if (checkSubscribeParameters(subscriberDto)){
            throw new BaseException("10013","参数不得为空!");
        }
        checkSubscribe(subscriberDto, "uploadAlarm");
        String type = subscriberDto.getSubscribeType().toUpperCase();
        switch (type) {
            case "HTTP":
                apiSubscriber  = handleHttpSubscribe.handleSubscribe(subscriberDto, "uploadAlarm");
                break;
            case "KAFKA":
                apiSubscriber  = handleKafkaSubscribe.handleSubscribe(subscriberDto, "uploadAlarm");
                break;
        }
        return apiSubscriber.getSubscriberId();
    }

    @Override
    public void deleteSubscribe(APISubscribDto subscribDto) {
        if (StringUtils.isEmpty(subscribDto.getSubscriberId()) || StringUtils.isEmpty(subscribDto.getCustomerId())){
            throw new BaseException("10013","参数不得为空!");
        }
        if (StringUtils.isEmpty(subscribDto.getSubscriberId())) {
            throw new BaseException("10013",ExceptionMsgConsts.paramNotNull("订阅ID"));
        }
        if (StringUtils.isEmpty(subscribDto.getCustomerId())) {
            throw new BaseException("10013",ExceptionMsgConsts.paramNotNull("客户ID"));
        }
        if (!CommonUtils.isInteger(subscribDto.getSubscriberId())) {
            throw new BaseException("10012","订阅ID为数字!");
        }
        // customerId is only checked for presence; the record is found and deleted by subscriber
        // id alone.
        APISubscriber apiSubscriber = apiSubscriberRepository.findBySubscriberId(Long.parseLong(subscribDto.getSubscriberId()));
        apiSubscriberRepository.delete(apiSubscriber);
    }

    @Override
    public void saveSubscriberMessageTest(String msg) {
        // Parses the pushed message with fastjson as a TerminalEvent. Its resource id is stored as
        // params and its customer id in the apiSubscriberId field, both as text, next to the raw
        // message and the current time.
        TerminalEvent terminalEvent = JSONObject.parseObject(msg,TerminalEvent.class);
        SubscriberMessageTest subscriberMessageTest = new SubscriberMessageTest();
        subscriberMessageTest.setParams(terminalEvent.getResourceId()+"");
        subscriberMessageTest.setSubscriberData(msg);
        subscriberMessageTest.setApiSubscriberId(terminalEvent.getCustomerId()+"");
        subscriberMessageTest.setCreateDate(new Timestamp(System.currentTimeMillis()));
        subscriberMessageTestRepository.save(subscriberMessageTest);
    }

    @Override
    public List<SubscriberMessageTest> findSubscriberMessageTest() {
        // Loads every stored test message sorted by createDate descending and then keeps the first
        // five; for example, 12 rows give the newest 5, and 3 rows give all 3.
        List<SubscriberMessageTest> subscriberMessageTestList = subscriberMessageTestRepository.findAll(new Sort(Sort.Direction.DESC,"createDate"));
        List<SubscriberMessageTest> results = new ArrayList<>();
        int size = subscriberMessageTestList.size()>5?5:subscriberMessageTestList.size();
        for(int i = 0;i<size;i++){
            results.add(subscriberMessageTestList.get(i));
        }
        return results;
    }

    /**
     * 根据设备ID和Topic查询eventSpecId
     *
     * @param deviceId     设备ID
     * @param messageTopic topic
     * @return
     */
    @Override
    public Long findEventspecIdByDeviceIdAndTopic(Long deviceId, String messageTopic) {
        //1.校验参数
        if(deviceId == null ){
            throw new BaseException("10013",ExceptionMsgConsts.paramNotNull("设备ID"));
        }
        if(messageTopic == null || messageTopic.trim().isEmpty()){
            throw new BaseException("10013",ExceptionMsgConsts.paramNotNull("事件TOPIC"));
        }
        Terminal terminal = terminalService.findTerminalByResoureId(deviceId);
        if(terminal == null){
            throw new BaseException("21101",ExceptionMsgConsts.paramNotExist("设备"));
        }
        // The topic is resolved against the device's product spec, so the same topic text can map
        // to different ids for devices of different products. An unmatched topic raises 20204.
        TerminalMessageSpec terminalMessageSpec = terminalMessageSpecService.findByMessageTopicAndResoureSpecId(messageTopic,terminal.getSpecId());
        if(terminalMessageSpec == null){
            throw new BaseException("20204",ExceptionMsgConsts.paramNotExist("事件"));
        }

        return terminalMessageSpec.getSpecId();
    }

    @Override
    public Boolean checkSubscribe(APISubscribDto apiSubscribDto, String messageTopic) {
        // Looks for an existing subscription with the same target value, topic, destination and
        // data type. It returns true when none exists; otherwise it deletes that subscription and
        // returns false. The subscribe methods ignore the result, so re-subscribing with identical
        // settings replaces the old record. Types other than HTTP and KAFKA return false without
        // any lookup.
        String type = apiSubscribDto.getSubscribeType().trim().toUpperCase();
        // parameters must be a LinkedHashMap. Destination values are read with String.valueOf, so
        // a missing key becomes the text null and is searched for as such.
        LinkedHashMap linkedHashMap = (LinkedHashMap) apiSubscribDto.getParameters();
        switch (type) {
            case "HTTP":
                return checkHttpSubscribe(apiSubscribDto.getTargetValue(),
                        String.valueOf(linkedHashMap.get("subscribeUrl")),
                        messageTopic, apiSubscribDto.getSubscriberDataType());
            case "KAFKA":
                return checkKafkaSubscribe(apiSubscribDto.getTargetValue(), messageTopic,
                        String.valueOf(linkedHashMap.get("kafkaServers")),
                        String.valueOf(linkedHashMap.get("kafkaTopic")),
                        apiSubscribDto.getSubscriberDataType());
        }
        return false;
    }

    /**
     * Removal goes through deleteSubscribe with TerminalConsts.custId as the customer id, which
     * satisfies its presence check; the found subscription's own customer is not consulted.
     */
    private Boolean checkKafkaSubscribe(String deviceId, String apiName, String kafkaServers, String kafkaTopic, String subscriberDataType) {
        APISubscriber apiSubscriber = subscribeSendService.findByParamsAndApiNameAndKafkaServersAndKafkaTopic(deviceId, apiName,
                kafkaServers, kafkaTopic, subscriberDataType);

        if (apiSubscriber == null) {
            return true;
        }
        APISubscribDto apiSubscribDto = new APISubscribDto();
        apiSubscribDto.setSubscriberId(apiSubscriber.getSubscriberId() + "");
        apiSubscribDto.setCustomerId(TerminalConsts.custId + "");//TODO 未取客户ID
        deleteSubscribe(apiSubscribDto);
        return false;
    }

    /**
     * HTTP variant of checkKafkaSubscribe: the destination compared is the subscribeUrl, and a
     * match is removed the same way.
     */
    private Boolean checkHttpSubscribe(String deviceId, String subscribeUrl, String messageTopic, String subscriberDataType) {
        APISubscriber apiSubscriber = subscribeSendService.findByParamsAndApiNameAndUrl(deviceId, messageTopic, subscribeUrl, subscriberDataType);
        if (apiSubscriber == null) {
            return true;
        }
        APISubscribDto apiSubscribDto = new APISubscribDto();
        apiSubscribDto.setSubscriberId(apiSubscriber.getSubscriberId() + "");
        apiSubscribDto.setCustomerId(TerminalConsts.custId + "");//TODO 未取客户ID
        deleteSubscribe(apiSubscribDto);
        return false;
    }

    @Override
    public List<Terminal> findDevice(DeviceReqDto deviceReqDto, PageInfo pageInfo) {
        // productId is required and must be numeric; devices are paged by product through
        // terminalService.findTerminal.
        if(!StringUtils.isEmpty(deviceReqDto.getProductId())){
            TerminalDto queryTerminalDto = new TerminalDto();
            queryTerminalDto.setSpecId(Long.parseLong(deviceReqDto.getProductId()));
            return terminalService.findTerminal(queryTerminalDto,pageInfo);
        }else{
            throw new BaseException("10013","参数不得为空!");
        }
    }

    /**
     * Sends the credentials as a UTF-8 form POST to the configured login URL and maps the reply
     * into UspaInfoDto.
     */
    @Override
    public UspaInfoDto login(LoginDto loginDto) {
        Map data = new HashMap();

        //调用USPA登录接口
        data.put("userCode", loginDto.getUserCode());
        data.put("passWord", loginDto.getPassWord());
        data.put("vercode",uspaLoginVerCode);
        if(StringUtils.isEmpty(uspaLoginVerCode)){
            data.put("vercode",loginDto.getVercode());
        }
        UspaInfoDto uspaInfoDto = null;
        try {
            String userInfo = HttpServiceUtil.sendPost(uspaLoginUrl, data, Charset.forName("UTF-8"));
            log.error("############################ login   userInfo received");

            if (StringUtils.isEmpty(userInfo)) {
                throw new BaseException("10001", "服务异常");
            }
            JSONObject userJson = JSONObject.parseObject(userInfo);
            if (userJson == null) {
                throw new BaseException("10001", "服务异常");
            }
            // The reply must be JSON whose CODE is the text 0. A missing CODE counts as a failure,
            // and MESSAGE becomes the error text.
            String code = userJson.getString("CODE");
            if (!"0".equals(code == null ? "" : code)) {
                throw new BaseException("10001", userJson.getString("MESSAGE"));
            }
            // RESULT holds a second JSON document in string form, which is parsed again. Its own
            // CODE field is the user code, separate from the status CODE above.
            String returnStr = userJson.getString("RESULT");
            JSONObject uspaInfoJson = JSONObject.parseObject(returnStr);
            uspaInfoDto = new UspaInfoDto();
            uspaInfoDto.setSession_id(uspaInfoJson.getString("GLOBAL_SESSION_ID"));
            uspaInfoDto.setSign(uspaInfoJson.getString("GLOBAL_SIGN"));
            uspaInfoDto.setName(uspaInfoJson.getString("NAME"));
            uspaInfoDto.setOrgName(uspaInfoJson.getString("USER_ORG_NAME"));
            uspaInfoDto.setUserCode(uspaInfoJson.getString("CODE"));
            return uspaInfoDto;
        } catch (BaseException e) {
            throw new BaseException("10001", e.getMessage());
        }
    }

    @Override
    public List<QuerySubscribeRespDto> findSubscribeForPage(QuerySubscribeDto querySubscribeDto, PageInfo page) {
        // The topic filter matches the params text, which KAFKA rows also show as their url, so
        // the combination of type HTTP with a topic is rejected up front.
        if ("HTTP".equals(querySubscribeDto.getSubscribeType()) && !StringUtils.isEmpty(querySubscribeDto.getTopic())) {
            throw new BaseException("10012",ExceptionMsgConsts.illegalParam("topic"));
        }
        // The inner join with cb_spec on TARGET_VALUE = spec_id keeps only subscriptions whose
        // target value is an existing spec id and attaches that spec's name. The where clause
        // starts with 1=1 so that every filter can be appended with AND.
        StringBuilder sqlValue = new StringBuilder("SELECT subs.TARGET_VALUE targetValue, subs.API_SUBSCRIBER_ID subscribeId,subs.API_NAME apiName, subs.API_SUBSCRIBER_TYPE subscribeType,subs.API_SUBSCRIBER_TARGET subscribeTarget, subs.CREATE_DATE createDate, subs.URL url,subs.params params,subs.AUTH_INFO status,c.spec_name specName,subs.SUBSCRIBER_DATA_TYPE subscribeDataType from cb_api_subscriber subs inner join cb_spec c on subs.TARGET_VALUE = c.spec_id");

        StringBuilder sqlParam = new StringBuilder(" where 1=1 ");
        //查询条件对应的绑定参数
        Map<String, Object> paramValues = new HashMap<>();
        if (!StringUtils.isEmpty(querySubscribeDto.getTargetValue())) {
            sqlParam.append(" AND subs.TARGET_VALUE = :targetValue");
            paramValues.put("targetValue", querySubscribeDto.getTargetValue());
        }

        if (!StringUtils.isEmpty(querySubscribeDto.getSubscribeTarget())) {
            sqlParam.append(" AND subs.API_SUBSCRIBER_TARGET = :subscribeTarget ");
            paramValues.put("subscribeTarget", querySubscribeDto.getSubscribeTarget());
        }

        if (!StringUtils.isEmpty(querySubscribeDto.getSubscribeType())) {
            sqlParam.append(" AND subs.API_SUBSCRIBER_TYPE = :subscribeType ");
            paramValues.put("subscribeType", querySubscribeDto.getSubscribeType());
        }
        if (!StringUtils.isEmpty(querySubscribeDto.getApiName())) {
            sqlParam.append(" AND subs.API_NAME = :apiName ");
            paramValues.put("apiName", querySubscribeDto.getApiName());
        }
        if (!StringUtils.isEmpty(querySubscribeDto.getTopic())) {
            sqlParam.append(" AND subs.params like :topic ");
            paramValues.put("topic", "%" + querySubscribeDto.getTopic() + "%");
        }
        if (!StringUtils.isEmpty(querySubscribeDto.getUrl())) {
            // The url filter is one bound parameter used twice, matching either the URL column or
            // params; for example, "host" becomes %host% against both.
            sqlParam.append(" AND (subs.URL LIKE :url ").
                    append(" or subs.params like :url) ");
            paramValues.put("url", "%" + querySubscribeDto.getUrl() + "%");
        }
        if (!StringUtils.isEmpty(querySubscribeDto.getStatus())) {
            sqlParam.append(" AND subs.AUTH_INFO = :status ");
            paramValues.put("status", querySubscribeDto.getStatus());
        }
        sqlParam.append(" order by subs.CREATE_DATE desc ");

        String sqlStr = sqlValue.append(sqlParam).toString();
        //创建查询对象
        Query query = entityManager.createNativeQuery(sqlStr);
        setParameters(query, paramValues);
        //map数据
        query.unwrap(SQLQuery.class).
                addScalar("subscribeId", StandardBasicTypes.LONG).
                addScalar("targetValue", StandardBasicTypes.STRING).
                addScalar("subscribeTarget", StandardBasicTypes.STRING).
                addScalar("apiName", StandardBasicTypes.STRING).
                addScalar("subscribeType", StandardBasicTypes.STRING).
                addScalar("subscribeDataType", StandardBasicTypes.STRING).
                addScalar("createDate", StandardBasicTypes.TIMESTAMP).
                addScalar("url", StandardBasicTypes.STRING).
                addScalar("params", StandardBasicTypes.STRING).
                addScalar("status", StandardBasicTypes.STRING).
                addScalar("specName", StandardBasicTypes.STRING).
                setResultTransformer(Transformers.aliasToBean(QuerySubscribeRespDto.class));

        // Paging is zero-based, as in findTerminalList, and totalNumber is filled from count only
        // when a page is given.
        if (page != null) {
            //设置分页
            query.setFirstResult(page.getPageSize() * page.getPageNumber());
            query.setMaxResults(page.getPageSize());
            page.setTotalNumber(count(sqlStr, paramValues));
        }
        //执行查询
        List<QuerySubscribeRespDto> resultList = query.getResultList();
        log.debug("findSubscribeForPage respDto={}", resultList);

        for (QuerySubscribeRespDto querySubscribeRespDto : resultList) {
            // KAFKA rows show params in the url field. Status "0" gets the first label and any
            // other status the second, and convertApiName supplies the api name label.
            if(querySubscribeRespDto.getSubscribeType().equals("KAFKA")){
                querySubscribeRespDto.setUrl(querySubscribeRespDto.getParams());
            }
            querySubscribeRespDto.setStatusStr(querySubscribeRespDto.getStatus().equals("0")? "正常":"挂起");
            querySubscribeRespDto.setApiNameStr(convertApiName(querySubscribeRespDto.getApiName()));
        }
        return resultList;
    }

    @Override
    public void addSubscribe(APISubscribDto apiSubscribDto) {
        String subscribeId = apiSubscribDto.getSubscriberId();
        String apiName = apiSubscribDto.getApiName();
        if (StringUtils.isEmpty(apiName)) {
            throw new BaseException("10013",ExceptionMsgConsts.paramNotNull("apiName"));
        }
        String[] apis =  apiName.split(",");
        // When a subscriberId is present, apiName must be exactly one of the four names, because
        // the whole string is switched on; the new id then replaces the given one, and a comma
        // list is rejected as illegal.
        if (!StringUtils.isEmpty(subscribeId)) {
            switch (apiName) {
                case "uploadInfo":
                    apiSubscribDto.setSubscriberId(subscribeRealTimeDeviceData(apiSubscribDto) + "");
                    break;
                case "uploadAlarm":
                    apiSubscribDto.setSubscriberId(subscribeRealTimeDeviceAlarm(apiSubscribDto) + "");
                    break;
                case "uploadFault":
                    apiSubscribDto.setSubscriberId(subscribeRealTimeDeviceFault(apiSubscribDto) + "");
                    break;
                case "online-offline":
                    apiSubscribDto.setSubscriberId(subscribeRealTimeDeviceState(apiSubscribDto) + "");
                    break;
                default:
                    throw new BaseException("10012",ExceptionMsgConsts.illegalParam("订阅服务"));
            }
        } else {

            StringBuilder ids = new StringBuilder();
            String id  = "";
            // Without a subscriberId, each comma-separated name is subscribed in order with the
            // same dto, and the ids are joined with a trailing space. For example,
            // uploadInfo,uploadAlarm yielding ids 17 and 18 gives "17 18 ". An unknown name throws
            // after earlier names in the list have already been subscribed.
            for(String api :apis){
                switch (api) {
                    case "uploadInfo":
                         id  = subscribeRealTimeDeviceData(apiSubscribDto)+"";
                        ids.append(id).append(" ");
                        break;
                    case "uploadAlarm":
                         id = subscribeRealTimeDeviceAlarm(apiSubscribDto)+"";
                        ids.append(id).append(" ");
                        break;
                    case "uploadFault":
                         id = subscribeRealTimeDeviceFault(apiSubscribDto)+"";
                        ids.append(id).append(" ");
                        break;
                    case "online-offline":
                         id = subscribeRealTimeDeviceState(apiSubscribDto)+"";
                        ids.append(id).append(" ");
                        break;
                    default:
                        throw new BaseException("10012",ExceptionMsgConsts.illegalParam("订阅服务"));
                }
            }

            apiSubscribDto.setSubscriberId(ids.toString());
        }
    }

    @Override
    public void deleteBatchDevices(String deviceIds) {

        if(StringUtils.isEmpty(deviceIds)){
            throw new BaseException("10013",ExceptionMsgConsts.paramNotNull("设备ID"));
        }
        // Every id must parse as a long before anything is deleted. Terminals are removed first
        // and their relations second, as two separate service calls.
        String [] ids = deviceIds.split(",");
        List<Long> deviceIdList  = new ArrayList<>();
        for(String id :ids){
            deviceIdList.add(Long.parseLong(id));
        }
        //根据设备Id，删除设备
        terminalService.deleteBatchTerminal(deviceIdList);
        //根据设备ID进行删除关系
        terminalRelationService.deleteBatchRelations(deviceIdList);

    }

    @Override
    public List<TerminalDto> findTerminalList(TerminalDto terminalInfo, PageInfo pageInfo) {
        // Each column alias must match a TerminalDto property, because aliasToBean sets properties
        // by alias. childResCount counts rows in res_terminal_rela whose RESOURCE_ID is this
        // device; createDate and createDateStr read the same column, and both are mapped as
        // strings.
        StringBuilder sqlValue = new StringBuilder("select t.RESOURCE_ID resourceId," +
                "t.resource_name resourceName," +
                "t.resource_secret resourceSecret," +
                "r.PRODUCT_KEY productKey," +
                "s.SPEC_NAME specName," +
                "r.SPEC_ID specId," +
                "r.CATEGORY_ID categoryId," +
                "t.MGMT_STATE mgmtState," +
                "mv.DISPLAY_VALUE mgmtStateDisplay," +
                "t.imei," +
                " t.RES_STATE resourceState," +
                "rv.DISPLAY_VALUE resourceStateDisplay," +
                "pv.`CODE` physicalProtocolCode ," +
                "t.POSITION_ID  positionId," +
                "t.REMARKS remarks, " +
                "pv.DISPLAY_VALUE physicalProtocolDisplay," +
                "t.CREATE_DATE createDate," +
                "t.CREATE_DATE createDateStr," +
                "r.RES_SPEC_TYPE resSpecType," +
                "tv.DISPLAY_VALUE resSpecTypeDisplay," +
                "(select count(1) from res_terminal_rela where RESOURCE_ID  =t.RESOURCE_ID) childResCount, " +
                "rp.longitude longitude, " +
                "rp.latitude latitude," +
                "t.terminal_sn terminalSN");

        // All joins are left joins, so a device without a spec, position or state value row still
        // appears. rb_cha_spec_val is joined four times under different aliases to turn management
        // state, resource state, physical protocol and spec type ids into display texts.
        StringBuilder sqlFrom = new StringBuilder(" from res_terminal t " +
                "left join res_resource_spec r on t.SPEC_ID = r.SPEC_ID " +
                "left join cb_spec s on r.SPEC_ID = s.SPEC_ID " +
                "left join rb_cha_spec_val mv on t.MGMT_STATE = mv.CHA_SPEC_VAL_ID " +
                "left join rb_cha_spec_val rv on t.RES_STATE = rv.CHA_SPEC_VAL_ID " +
                "left join rb_cha_spec_val pv on r.PHYSICAL_PROTOCOL = pv.CHA_SPEC_VAL_ID " +
                "left join res_position rp on t.position_id = rp.position_id " +
                "left join rb_cha_spec_val tv on tv.CHA_SPEC_VAL_ID = r.RES_SPEC_TYPE ");


        StringBuilder sqlParam = new StringBuilder(" where 1=1  ");
        //查询条件对应的绑定参数
        Map<String, Object> paramValues = new HashMap<>();
        if (!org.springframework.util.StringUtils.isEmpty(terminalInfo.getResourceIdOrNa())) {

            if (CommonUtils.isInteger(terminalInfo.getResourceIdOrNa())) {
                // A numeric search text is treated as an exact resource id and appended to the SQL
                // text. Any other text becomes a bound LIKE on the name; for example, "pump"
                // becomes %pump%.
                sqlParam.append(" and  t.RESOURCE_ID = ").append(terminalInfo.getResourceIdOrNa());
            } else {
                sqlParam.append(" and t.resource_name like :resourceIdOrNa");
                paramValues.put("resourceIdOrNa", "%" + terminalInfo.getResourceIdOrNa() + "%");
            }
        }

        if (terminalInfo != null) {
            // Id lists are joined with commas into IN clauses; for example, [5, 7, 9] gives
            // "t.RESOURCE_ID in ( 5,7,9)", and empty lists add no condition. notIn produces the
            // same shape as NOT IN, and the customer id array is handled the same way.
            if (terminalInfo.getResourceIdList() != null && terminalInfo.getResourceIdList().size() != 0) {
                String ids = "";
                for (Long resId : terminalInfo.getResourceIdList()) {
                    if (ids.equals("")) {
                        ids = resId + "";
                    } else {
                        ids = ids + "," + resId;
                    }
                }
                sqlParam.append(" and t.RESOURCE_ID  in ( ").append(ids).append(")");
            }
            if (terminalInfo.getSpecIdList() != null && terminalInfo.getSpecIdList().size() != 0) {
                String ids = "";
                for (Long resId : terminalInfo.getSpecIdList()) {
                    if (ids.equals("")) {
                        ids = resId + "";
                    } else {
                        ids = ids + "," + resId;
                    }
                }
                sqlParam.append(" and t.SPEC_ID  in ( ").append(ids).append(")");
            }
            if (terminalInfo.getNotIn() != null && !terminalInfo.getNotIn().isEmpty()) {
                String ids = "";
                for (Long resId : terminalInfo.getNotIn()) {
                    if (ids.equals("")) {
                        ids = resId + "";
                    } else {
                        ids = ids + "," + resId;
                    }
                }
                sqlParam.append(" and t.RESOURCE_ID not  in ( ").append(ids).append(")");
            }
            // Spring's StringUtils.isEmpty(Object) is true only for null or an empty String, so
            // these checks also work on non-String fields. resourceId, mgmtState and specId are
            // appended as literals, while resourceState, serial number and name are bound as
            // parameters.
            if (!org.springframework.util.StringUtils.isEmpty(terminalInfo.getResourceId())) {
                sqlParam.append(" and  t.RESOURCE_ID = ").append(terminalInfo.getResourceId());
            }
            if (terminalInfo.getCustomerIdList() != null && terminalInfo.getCustomerIdList().length != 0) {
                String custIds = "";
                for (Long customerId : terminalInfo.getCustomerIdList()) {
                    if (custIds.equals("")) {
                        custIds = customerId + "";
                    } else {
                        custIds = custIds + "," + customerId;
                    }
                }
                sqlParam.append(" and t.CUST_ID  in ( ").append(custIds).append(")");
            }
            if (!org.springframework.util.StringUtils.isEmpty(terminalInfo.getMgmtState())) {
                sqlParam.append(" and t.MGMT_STATE  = ").append(terminalInfo.getMgmtState());
            }
            if (!org.springframework.util.StringUtils.isEmpty(terminalInfo.getResourceState())) {
                sqlParam.append(" and t.RES_STATE  = :resourceState");
                paramValues.put("resourceState", terminalInfo.getResourceState());
            }
            if (!org.springframework.util.StringUtils.isEmpty(terminalInfo.getSpecId())) {
                sqlParam.append(" and t.SPEC_ID  = ").append(terminalInfo.getSpecId());
            }
            if (!org.springframework.util.StringUtils.isEmpty(terminalInfo.getTerminalSN())) {
                sqlParam.append(" and t.TERMINAL_SN like :terminalSN ");
                paramValues.put("terminalSN", "%" + terminalInfo.getTerminalSN() + "%");
            }
            if (!org.springframework.util.StringUtils.isEmpty(terminalInfo.getResourceName())) {
                sqlParam.append(" and t.RESOURCE_NAME like :resourceName ");
                paramValues.put("resourceName", "%" + terminalInfo.getResourceName() + "%");
            }




        }

        sqlParam.append(" order by t.CREATE_DATE desc ");

        String sqlStr = sqlValue.append(sqlFrom).append(sqlParam).toString();
        //创建查询对象
        Query query = entityManager.createNativeQuery(sqlStr);
        setParameters(query, paramValues);
        //map数据
        query.unwrap(SQLQuery.class).
                addScalar("resourceId", StandardBasicTypes.LONG).
                addScalar("specId", StandardBasicTypes.LONG).
                addScalar("specName", StandardBasicTypes.STRING).
                addScalar("categoryId", StandardBasicTypes.LONG).
                addScalar("resourceName", StandardBasicTypes.STRING).
                addScalar("productKey", StandardBasicTypes.STRING).
                addScalar("positionId", StandardBasicTypes.LONG).
                addScalar("imei", StandardBasicTypes.STRING).
                addScalar("createDate", StandardBasicTypes.STRING).
                addScalar("createDateStr", StandardBasicTypes.STRING).
                addScalar("resourceSecret", StandardBasicTypes.STRING).
                addScalar("resourceState", StandardBasicTypes.STRING).
                addScalar("resourceStateDisplay", StandardBasicTypes.STRING).
                addScalar("mgmtState", StandardBasicTypes.LONG).
                addScalar("mgmtStateDisplay", StandardBasicTypes.STRING).
                addScalar("resSpecType", StandardBasicTypes.LONG).
                addScalar("resSpecTypeDisplay", StandardBasicTypes.STRING).
                addScalar("terminalSN", StandardBasicTypes.STRING).
                addScalar("physicalProtocolCode", StandardBasicTypes.STRING).
                addScalar("longitude", StandardBasicTypes.STRING).
                addScalar("latitude", StandardBasicTypes.STRING).
                addScalar("remarks", StandardBasicTypes.STRING).
                addScalar("childResCount", StandardBasicTypes.LONG).
                setResultTransformer(Transformers.aliasToBean(TerminalDto.class));

        // Offset is pageSize times pageNumber, so pageNumber counts from 0; for example, size 20
        // and number 2 return rows 41 to 60. count reruns the whole SQL as a subquery with the
        // same parameters.
        if (pageInfo != null) {
            //设置分页
            query.setFirstResult(pageInfo.getPageSize() * pageInfo.getPageNumber());
            query.setMaxResults(pageInfo.getPageSize());
            pageInfo.setTotalNumber(count(sqlStr, paramValues));
        }
        //执行查询
        List<TerminalDto> terminalList =  query.getResultList();

        // An empty result is returned as null, not as an empty list.
        if (terminalList == null || terminalList.size() == 0) {
            return null;
        }

        return terminalList;
    }

    /**
     * Passes the argument straight to TerminalDataPointService and returns its result.
     */
    @Override
    public TerminalDataPoint findTerminalDataPoint(TerminalDataPoint terminalDataPoint) {
        return terminalDataPointService.findTerminalDataPoint(terminalDataPoint);
    }


    /**
     * Lighter variant of the two-argument findDeviceDetail: the same identity and status fields,
     * no characteristic or message lists, plus longitude and latitude taken from the device's
     * position when it has one.
     */
    @Override
    public QueryDeviceDetailRespDto findDeviceDetail(String deviceId) {
        if (StringUtils.isEmpty(deviceId)){
            throw new BaseException("10013","参数不得为空!");
        }
        Terminal terminal = terminalService.findTerminalByResoureId(Long.parseLong(deviceId));
        CheckParamsUtils.isExist(terminal, "21101", "设备ID");
        ResourceSpec resourceSpec = resourceSpecService.findResourceSpecSimpleBySpecId(terminal.getSpecId());
        QueryDeviceDetailRespDto queryDeviceDetailRespDto = new QueryDeviceDetailRespDto();
        queryDeviceDetailRespDto.setProductId(terminal.getSpecId() + "");
        queryDeviceDetailRespDto.setProductName(resourceSpec.getSpecName());
        queryDeviceDetailRespDto.setDeviceId(terminal.getResourceId().toString());
        queryDeviceDetailRespDto.setDeviceName(terminal.getResourceName());
        queryDeviceDetailRespDto.setDeviceSecret(terminal.getResourceSecret());
        queryDeviceDetailRespDto.setActiveTime(terminal.getValidDate() == null ? null : terminal.getValidDate().toString());
        CharacteristicSpecValue charSpecValue = characteristicSpecValueService
                .acquireCharacteristicSpecValue(terminal.getMgmtState());
        queryDeviceDetailRespDto.setMgmtStatus(charSpecValue.getValue());
        queryDeviceDetailRespDto.setResStatus(terminal.getResourceStateDisplay());
        // 根据状态id查出状态名称
        charSpecValue = characteristicSpecValueService
                .acquireCharacteristicSpecValue(terminal.getResourceState());
        queryDeviceDetailRespDto.setResStatus(charSpecValue.getValue());
        queryDeviceDetailRespDto.setTerminalSN(terminal.getTerminalSN());
        queryDeviceDetailRespDto.setRemarks(terminal.getRemarks());

        TerminalPosition terminalPosition = terminalPositionService.findByPositionId(terminal.getPositionId());
        if(terminalPosition != null){
        queryDeviceDetailRespDto.setLongitude(terminalPosition.getLongitude());
        queryDeviceDetailRespDto.setLatitude(terminalPosition.getLatitude());}
        return queryDeviceDetailRespDto;
    }

    @Override
    public DeviceDto updateDevice(DeviceDto deviceDto) {
        //校验参数
        checkParams(deviceDto);
       // Uses Spring's isEmpty, which does not trim, so whitespace-only names or serial numbers
       // pass; checkParams has already required productId.
       if(org.springframework.util.StringUtils.isEmpty(deviceDto.getDeviceId())){
           throw new BaseException(ExceptionMsgConsts.paramNotNull("设备ID"));
       }
       if(org.springframework.util.StringUtils.isEmpty(deviceDto.getDeviceName())){
           throw new BaseException("设备名称不能为空");
       }
       if (org.springframework.util.StringUtils.isEmpty(deviceDto.getTerminalSN())){
           throw new BaseException("设备序列号不能为空");
       }
        Terminal terminal = new Terminal();
        terminal.setSpecId(Long.parseLong(deviceDto.getProductId()));
        terminal.setResourceId(Long.parseLong(deviceDto.getDeviceId()));
        terminal.setTerminalSN(deviceDto.getTerminalSN());
        // The probe terminal carries only product id, device id and serial number for this check,
        // and a false result is treated as a duplicate serial number.
        if (!terminalService.checkTerminalSN(terminal)) {
            throw new BaseException("21103", ExceptionMsgConsts.duplicateParam("设备序列号"));
        }

        BusinessInteractionItem logInfo = new BusinessInteractionItem();
        Terminal terminalOld = terminalService.findTerminalByResoureId(Long.parseLong(deviceDto.getDeviceId()));
        if (terminalOld != null) {
            // The pre-change state is serialized into logInfo before any field is modified.
            logInfo.setOriginalData(terminalOld.toJSONString());
            terminalOld.setResourceName(deviceDto.getDeviceName());
            terminalOld.setSpecId(Long.parseLong(deviceDto.getProductId()));
            terminalOld.setTerminalSN(deviceDto.getTerminalSN());
            terminalOld.setRemarks(deviceDto.getRemarks());
            //ip 非必填项
            if(!org.springframework.util.StringUtils.isEmpty(deviceDto.getIp())){
                // Port is copied only together with a non-empty ip; a request with a port but no
                // ip leaves both as stored.
                terminalOld.setIp(deviceDto.getIp());
                terminalOld.setPort(deviceDto.getPort());
            }
            //修改设备位置信息
            if (!StringUtils.isEmpty(deviceDto.getLongitude()) && !StringUtils.isEmpty(deviceDto.getLatitude())) {
                // Position changes need both coordinates. The device's existing position row is
                // updated in place when found; otherwise a new one is saved and linked.
                TerminalPosition position = null;
                // 获取位置对象
                if (terminalOld.getPositionId() != null) {
                    position = terminalPositionService.findByPositionId(terminalOld.getPositionId());
                }
                // 设备还没有位置时新建
                if (position == null) {
                    position = new TerminalPosition();
                }
                // 更新经度纬度
                position.setLongitude(deviceDto.getLongitude());
                position.setLatitude(deviceDto.getLatitude());
                position = terminalPositionService.saveTerminalPosition(position);
                terminalOld.setPositionId(position.getPositionId());
            }
            terminalService.updateTerminalViaSQL(terminalOld);
            try{
                // The updated terminal is cached under the key resourceId_<id>, for example
                // resourceId_1001, as JSON that org.json builds from its getters. A cache failure
                // is logged and swallowed, so the database update made just above stands either
                // way, and the request dto is returned unchanged.
                org.json.JSONObject msg = new org.json.JSONObject(terminalOld);
                RedisSeqUtils.setRedisCacheValue("resourceId_"+ terminalOld.getResourceId(),msg.toString());

            }catch (Exception e){
                log.error("产品缓存异常");
            }
        } else {
            throw new BaseException("21101", ExceptionMsgConsts.paramNotExist("设备"));
        }
        return deviceDto;
    }

    /**
     * Returns the product id of a device; an unknown device is checked with
     * CheckParamsUtils.isExist under code 21101.
     */
    @Override
    public Long getSpecIdByDevice(Long resourceId) {
      Terminal terminal =  terminalService.findTerminalSimpleByResoureId(resourceId);
        CheckParamsUtils.isExist(terminal, "21101", "设备ID");
        return terminal.getSpecId();
    }

    private String convertApiName(String apiName) {

        // Maps the four subscribable api names to display labels. Any other name throws, and a
        // null name makes the string switch throw NullPointerException, so one unexpected row
        // stops findSubscribeForPage.
        switch (apiName) {
            case "uploadInfo":
                return "上行数据";
            case "uploadAlarm":
                return "上行告警";
            case "uploadFault":
                return "上行故障";
            case "online-offline":
                return "在线离线";
        }
        throw new BaseException("非法数据!");


    }

    /**
     * 统计设备或订阅查询结果总数
     *
     * @param sqlStr 拼接的sql语句
     * @param paramValues sql条件对应的绑定参数
     * @return
     */
    private Long count(String sqlStr, Map<String, Object> paramValues) {
        // Wraps the full query, ORDER BY included, as the derived table t1 and counts its rows,
        // for example "select count(1) num from (SELECT ... order by ...) t1". The same parameter
        // map must be bound, because the inner SQL keeps its named parameters.
        StringBuilder sql = new StringBuilder("select count(1) num from (" + sqlStr + ") t1");
        //创建查询对象
        Query query = entityManager.createNativeQuery(sql.toString());
        setParameters(query, paramValues);
        //map数据
        query.unwrap(SQLQuery.class).
                addScalar("num", StandardBasicTypes.LONG);
        //执行查询
        return (Long) query.getSingleResult();
    }

    /**
     * 为查询对象绑定命名参数
     */
    private void setParameters(Query query, Map<String, Object> paramValues) {
        // Binds every map entry by name. JPA rejects a name that does not occur in the query, so
        // the map must hold exactly the parameters that were added to the SQL text.
        for (Map.Entry<String, Object> paramValue : paramValues.entrySet()) {
            query.setParameter(paramValue.getKey(), paramValue.getValue());
        }
    }
}
